/*
 * Re-encrypts stored keychains under the current encryption key. The key ID is fetched once and
 * handed, with a fixed batch size, to the datasource, system-user, workbook and managed-keychain
 * services, in that order. Each service reports how many rows it changed, and the runner sums and
 * logs these counts while the services do the row work.
 */
package com.elverel.core.encryption;

import com.elverel.domain.content.IDatasourceService;
import com.elverel.domain.content.IManagedKeychainService;
import com.elverel.domain.content.IWorkbookService;
import com.elverel.domain.user.ISystemUserService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KeychainReencryptionRunner
{
   /*
    * Constants
    */
   public static final int BATCH_SIZE = 10;

   /*
    * Services
    */
   private EncryptedAttributesService m_encryptionAttributesService;
   private IDatasourceService m_datasourceService;
   private ISystemUserService m_systemUserService;
   private IWorkbookService m_workbookService;
   private IManagedKeychainService m_managedKeychain;

   /*
    * Logger
    */
   private Log m_logger;

   /**
    * Spring injects all five collaborators here, and the logger is created first so the closing
    * debug message can use it.
    */
   @Autowired
   public KeychainReencryptionRunner(EncryptedAttributesService encryptService,
                                     IDatasourceService datasourceService,
                                     ISystemUserService systemUserService,
                                     IWorkbookService workbookService,
                                     IManagedKeychainService managedKeychain)
   {
      m_logger = LogFactory.getLog(getClass());
      m_encryptionAttributesService = encryptService;
      m_datasourceService = datasourceService;
      m_systemUserService = systemUserService;
      m_workbookService = workbookService;
      m_managedKeychain = managedKeychain;
      if (m_logger.isDebugEnabled())
         m_logger.debug("ReencryptKeychainsService initialized");
   }

   /**
    * Re-encrypts the keychains of datasources, system users, workbooks and managed keychains
    * with the current key.
    *
    * @return The total number of rows that were modified.
    */
   public int runKeychainReencryption()
   {
      m_logger.info("starting reencryption of keychains using ReencryptKeychainsService");

      //Re-encrypt all of the columns found in any of the keychain fields
      int totalUpdates = 0;
      // Read once, so all four passes use the same key ID rather than looking it up per pass.
      int currentId = m_encryptionAttributesService.getCurrentKeyID();

      // Each pass gets its own EncryptionProperty built from that ID, and its row count is added
      // in. For example, 3, 0, 5 and 2 rows from the four passes give a total of 10.
      totalUpdates += m_datasourceService.reencryptEncryptedKeychains(BATCH_SIZE, new EncryptionProperty(currentId));

      m_logger.info("completed reencryption of columns in datasources");

      totalUpdates += m_systemUserService.reencryptEncryptedKeychains(BATCH_SIZE, new EncryptionProperty(currentId));

      m_logger.info("completed reencryption of columns in system users");

      totalUpdates += m_workbookService.reencryptEncryptedKeychains(BATCH_SIZE, new EncryptionProperty(currentId));

      m_logger.info("completed reencryption of columns in workbooks");

      totalUpdates += m_managedKeychain.reencryptEncryptedKeychains(BATCH_SIZE, new EncryptionProperty(currentId));

      m_logger.info("completed reencryption of columns in managed_keychains");

      m_logger.info(new StringBuilder().append("reencryption of all keychains is complete. A total of ")
            .append(totalUpdates).append(" rows were modified").toString());

      // Nothing here catches an exception from a pass, so a failure in one skips the later passes
      // and no total is returned.
      return totalUpdates;
   }
}
