package com.elverel.core.util;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.elverel.utils.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Local cache to store files from other resources such as S3 etc.
 *
 */

public abstract class LocalFileCache {

  final Logger m_logger = Logger.getLogger(LocalFileCache.class);

  // location of the local storage
  private final File m_root;

  // specifies how many times attempt to download file
  private final int m_retryOnCreate;

  // specifies how many milliseconds to wait between two progress periods
  // if for this period of time "progress file" has not been changed -
  // it means request is dead and new attempt will be done
  private final int m_waitOnCreate;

  /**
   * Constructing a new object cache.
   *
   * @param root local folder to store object files
   * @param retryOnCreate number of retries to request a file from storage
   * @param waitOnCreate number of seconds to wait for progress on a file being created
   */
  public LocalFileCache(String root, int retryOnCreate, int waitOnCreate) {
    // Both must be positive. retryOnCreate 2 and waitOnCreate 5 give 3 attempts and a 5000 ms
    // wait.
    Preconditions.checkArgument(retryOnCreate > 0);
    Preconditions.checkArgument(waitOnCreate > 0);

    m_root = FileSystems.getDefault().getPath(root).toFile();
    if (!m_root.exists()) {
      m_root.mkdirs();
    }
    m_retryOnCreate = 1 + retryOnCreate; // because the first request is not retry
    m_waitOnCreate = waitOnCreate * 1000; // ms
    m_logger.info("Configured: root [" + m_root.getAbsolutePath() + "],"
        + " retry [" + m_retryOnCreate + "],"
        + " wait [" + m_waitOnCreate + "]");
  }

  public int getWaitTimeout() {
    return m_waitOnCreate;
  }

  /**
   * Actually requests file from a third party, e.g. S3.
   *
   * @param fileId identifier of the requested resource
   * @param file local destination of where it has to be stored
   *
   * @throws Exception
   */
  protected abstract void requestFileFromStorage(String fileId, File file) throws Exception;

  /**
   * Overwrite this methods if you want local cache to first serve files from local storage
   *
   * @param fileId identifier of the requested resource
   * @return File associated with fileName in the local filesystem or null.
   */
  protected File serveFormStorage(String fileId) {
    return null;
  }

  /**
   * Returns a file if it can be found anywhere in the local filesystem or
   * makes an attempt to download it from storage.
   *
   * @param fileId is the identifier for which we'd like a file.
   * @return File that corresponds to the given fileId
   * @throws Exception fails to download
   */
  public File getFile(String fileId) throws Exception {
    if (fileId == null) {
      m_logger.info("FileId was null");
      return null;
    }
    m_logger.info("File with fileId [" + fileId + "] is requested");

    // if present locally then serve it
    File fileToReturn = getInCacheFileObject(fileId);
    // Every cache hit resets the file's modification time to now.
    if (fileToReturn.exists()) {
      fileToReturn.setLastModified(new Date().getTime());
      m_logger.debug("Serving file [" + fileId + "] from cache");
      return fileToReturn;
    }

    // check if file is in local storage
    File fileInLocalStorage = serveFormStorage(fileId);
    // A file found this way is returned as is and is not copied into the cache.
    if (fileInLocalStorage != null) {
      m_logger.debug("File [" + fileId + "] is in local storage [" + fileInLocalStorage.getAbsolutePath() + "]");
      return fileInLocalStorage;
    }

    // if not fetch it using given function
    m_logger.debug("File [" + fileId + "] is not in cache, requesting from storage");
    // The download goes to the cache path itself, so the next getFile for this id is a cache hit.
    requestFromStorage(fileId, fileToReturn);

    return fileToReturn;
  }

  /**
   * Effectively handles multiple requests (store, error handling & waiting) to online resource.
   *
   * @param fileId is the identifier for which we'd like a file.
   * @param file local destination of where it has to be stored
   * @throws Exception from requestFileFromStorage
   */
  private void requestFromStorage(String fileId, File file) throws Exception {
    // make sure that folders exist
    Files.createParentDirs(file);

    // when there are many request - this is an empty file which indicates that it is being downloaded
    File inProgressFile = new File(file.getAbsolutePath() + ".progress");
    // Counts down from m_retryOnCreate; retryOnCreate 2 means three passes.
    for (int i = m_retryOnCreate; i > 0; --i) {
      // 1. make sure that we only have one active storage request
      if (inProgressFile.createNewFile()) {
        m_logger.debug("Created file [" + inProgressFile.getAbsolutePath() + "]");
        // The download writes into the .progress file and is moved into place only when it
        // finishes. So file.exists() always means a finished download for every waiter. If this
        // throws, the .progress file stays behind, and other callers wait until its time stops
        // changing.
        requestFileFromStorage(fileId, inProgressFile);
        Files.move(inProgressFile, file);
        return;
      }

      // 2. if we are here we must check if the job has been done
      long prevLastModified = 0;
      // If the progress file vanished after the failed createNewFile, this is 0. The wait loop is
      // then skipped and the next pass retries creation.
      long newLastModified = inProgressFile.lastModified();
      if (file.exists()) { // the progress file has just been moved into place
        return;
      }
      m_logger.debug("Start waiting for file [" + file.getAbsolutePath() + "] to be created");
      // Waiting continues while the progress file's modification time advances. A downloader that
      // does not write for one full wait period is treated as dead.
      while (prevLastModified < newLastModified) {
        try {
          Thread.sleep(m_waitOnCreate); // sleep
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // The interrupt flag is restored as well as rethrown, so callers see the interruption
          // either way.
          throw e;
        }

        // check data is ready to be used
        if (file.exists()) {
          m_logger.debug("File [" + file.getAbsolutePath() + "] is available");
          return;
        }

        prevLastModified = newLastModified;
        newLastModified = inProgressFile.lastModified();
        m_logger.debug("Waiting for file [" + file.getAbsolutePath() + "] to be created: ["
            + prevLastModified + ", " + newLastModified + "]");
      }

      m_logger.debug("No progress discovered on [" + file.getAbsolutePath() + "] file, retries left [" + i + "]");
      // Removing the stale marker lets exactly one caller's createNewFile succeed on the next pass
      // and take over the download.
      inProgressFile.delete();
    }

    m_logger.warn("All request attempts failed for file [" + file.getAbsolutePath() + "]");
    // Reached only when every pass saw no progress. Exceptions from requestFileFromStorage
    // propagate directly instead.
    throw new IOException("All request attempts failed for file [" + file.getAbsolutePath() + "]");
  }

  /**
   * Sometimes it might be more convenient to actually recreate an object in-disk
   * by some process rather than utilizing the object download function.
   *
   * For those cases only, I expose this function to put an already existing file into the local cache.
   *
   * @param fileId cache identifier
   * @param fileToPut actual local location of a file to put into cache
   * @return File object in cache
   * @throws IOException when move fails
   */
  public File putIntoLocalCache(String fileId, File fileToPut) throws IOException {
    File preparedFile = getInCacheFileObject(fileId);
    Files.createParentDirs(preparedFile); // just in case make sure that target location exists

    m_logger.info("Put file into local cache [" + fileToPut.getAbsolutePath() + "]");
    // When the source is already in the target's directory it is copied and the original stays.
    // Otherwise it is moved from its old location.
    if (fileToPut.getAbsoluteFile().getParent().compareTo(preparedFile.getAbsoluteFile().getParent()) == 0) { // just copy
      m_logger.debug("Copy file into [" + preparedFile.getAbsolutePath() + "]");
      Files.copy(fileToPut, preparedFile);
    } else {
      m_logger.debug("Move file into [" + preparedFile.getAbsolutePath() + "]");
      Files.move(fileToPut, preparedFile);
    }
    return preparedFile;
  }

  protected File getInCacheFileObject(String fileId) {
    // The path depends only on the id, so the same id always maps to the same file under m_root.
    return new File(m_root, FileUtil.fileIdToPath(fileId));
  }
}
