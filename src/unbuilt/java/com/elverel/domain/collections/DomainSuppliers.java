package com.elverel.domain.collections;

import com.elverel.domain.collections.retriever.IPageSupplier;
import com.elverel.domain.content.IDataConnection;
import com.elverel.domain.content.IDataConnectionService;
import com.elverel.domain.content.IProject;
import com.elverel.domain.content.IProjectService;
import com.elverel.domain.content.IView;
import com.elverel.domain.content.IWorkbook;
import com.elverel.domain.content.IWorkbookService;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IFavorite;
import com.elverel.domain.user.IFavoritesService;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;

import java.util.List;

/**
 * Static factory methods for default implementations of {@link IPageSupplier}
 * that can easily be wrapped in an iterable
 */
final class DomainSuppliers {

    /**
     * Returns a new page supplier associated with a {@link ISystemUserService}
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param systemUserService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<ISystemUser> newSystemUserPageSupplier(
            final IAuthenticatedUser user,
            final ISystemUserService systemUserService) {

        // The returned supplier keeps user and systemUserService for its whole life, so every page
        // is fetched with the same credentials. Neither value is checked for null here. A null
        // service fails only when getPage is first called, not when the supplier is built.
        return new IPageSupplier<ISystemUser>() {
            @Override
            public List<ISystemUser> getPage(final int startId,
                    final int pageSize) {
                // Paging is driven by a starting ID rather than an offset. startId and pageSize go
                // to the service unchanged.
                return systemUserService.getSystemUsers(user, startId, pageSize);
            }

            // getId exposes each item's ID, which pairs with getPage's startId parameter so paging
            // can be keyed by IDs. A null item in a returned page would throw NullPointerException
            // here.
            @Override
            public int getId(final ISystemUser systemUser) {
                return systemUser.getId();
            }
        };
    }

    /**
     * Returns a new page supplier associated with a {@link ISiteService}
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param siteService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<ISite> newSitePageSupplier(
            final IAuthenticatedUser user, final ISiteService siteService) {

        // Sites take no siteId. Which sites come back is decided by the service for the given
        // user.
        return new IPageSupplier<ISite>() {

            @Override
            public List<ISite> getPage(final int startId, final int pageSize) {
                return siteService.getSites(user, startId, pageSize);
            }

            @Override
            public int getId(final ISite site) {
                return site.getId();
            }
        };
    }

    /**
     * Returns a new page supplier associated with a {@link IGroupService}
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param siteId
     *            ID of apartment site of the group
     * @param groupService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<IGroup> newGroupPageSupplier(
            final IAuthenticatedUser user, final int siteId,
            final IGroupService groupService) {

        // siteId is captured once, so every page this supplier fetches comes from the same site.
        // Iterating another site needs a new supplier.
        return new IPageSupplier<IGroup>() {

            @Override
            public List<IGroup> getPage(final int startId, final int pageSize) {
                return groupService
                        .getGroups(user, siteId, startId, pageSize);
            }

            @Override
            public int getId(final IGroup group) {
                return group.getId();
            }
        };
    }

    /**
     * Returns a new page supplier associated with a {@link IUserService}
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param siteId
     *            ID of apartment site the users are in
     * @param userService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<IUser> newUserPageSupplier(
            final IAuthenticatedUser user, final int siteId,
            final IUserService userService) {

        // In getId below, the parameter user shadows the captured authenticated user. Inside that
        // method the name refers only to the IUser being identified.
        return new IPageSupplier<IUser>() {
            @Override
            public List<IUser> getPage(final int startId, final int pageSize) {
                return userService
                        .getUsers(user, siteId, startId, pageSize);
            }

            @Override
            public int getId(final IUser user) {
                // This is the element's own ID, not the ID of the authenticated user captured by
                // the enclosing method.
                return user.getId();
            }
        };
    }

    /**
     * Returns a new page supplier associated with a {@link IProjectService}
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param siteId
     *            ID of the apartment site that the projects are in
     * @param projectService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<IProject> newProjectPageSupplier(
            final IAuthenticatedUser user, final int siteId,
            final IProjectService projectService) {

        return new IPageSupplier<IProject>() {

            @Override
            public List<IProject> getPage(final int startId, final int pageSize) {
                return projectService
                        .getProjects(user, siteId, startId, pageSize);
            }

            @Override
            public int getId(final IProject project) {
                return project.getId();
            }
        };
    }

    /**
     * Returns a new page supplier associated with a {@link IWorkbookService}
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param siteId
     *            ID of the apartment site that the workbooks are in
     * @param workbookService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<IWorkbook> newWorkbookPageSupplier(
            final IAuthenticatedUser user, final int siteId,
            final IWorkbookService workbookService) {

        // Workbooks and views both come from IWorkbookService, through different calls. This
        // supplier only calls getWorkbooks.
        return new IPageSupplier<IWorkbook>() {
            @Override
            public List<IWorkbook> getPage(final int startId,
                    final int pageSize) {
                return workbookService
                        .getWorkbooks(user, siteId, startId, pageSize);
            }

            @Override
            public int getId(final IWorkbook workbook) {
                return workbook.getId();
            }
        };
    }

    /**
     * Returns a new page supplier associated with a {@link IWorkbookService}
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param siteId
     *            ID of the apartment site that the views are in
     * @param workbookService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<IView> newViewPageSupplier(
            final IAuthenticatedUser user, final int siteId,
            final IWorkbookService workbookService) {

        // Views are fetched through IWorkbookService.getViews, so this supplier needs a workbook
        // service even though it yields IView items.
        return new IPageSupplier<IView>() {
            @Override
            public List<IView> getPage(final int startId, final int pageSize) {
                return workbookService.getViews(user, siteId, startId, pageSize);
            }

            @Override
            public int getId(final IView view) {
                return view.getId();
            }
        };
    }

    /**
     * Returns a new page supplier associated with a {@link IDataConnectionService}
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param siteId
     *            ID of the apartment site that the data sources are in
     * @param dataConnectionService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<IDataConnection> newDataConnectionPageSupplier(
            final IAuthenticatedUser user, final int siteId,
            final IDataConnectionService dataConnectionService) {

        // The same capture rules apply: the user, siteId and service are fixed for every page
        // fetched.
        return new IPageSupplier<IDataConnection>() {
            @Override
            public List<IDataConnection> getPage(final int startId,
                    final int pageSize) {
                return dataConnectionService.getDataConnections(user, siteId, startId, pageSize);
            }

            @Override
            public int getId(final IDataConnection datasource) {
                return datasource.getId();
            }
        };
    }

    /**
     * Returns a new page supplier associated with a {@link IFavoritesService}
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param siteId
     *            ID of the apartment site that the favorites are in
     * @param favoritesService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<IFavorite> newFavoritePageSupplier(
            final IAuthenticatedUser user, final int siteId,
            final IFavoritesService favoritesService) {

        // Favorites are requested per user and site. Both values are fixed when the supplier is
        // built and sent with every request.
        return new IPageSupplier<IFavorite>() {
            @Override
            public List<IFavorite> getPage(final int startId,
                    final int pageSize) {
                return favoritesService.getFavorites(user, siteId, startId, pageSize);
            }

            @Override
            public int getId(final IFavorite favorites) {
                return favorites.getId();
            }
        };
    }

    /**
     * A page supplier that only returns presently enumerated site IDs
     *
     * @param user
     *            the authenticated user certificate to use for retrieving pages
     * @param siteService
     *            the service that can be called to retrieve pages
     * @return See above
     */
    static IPageSupplier<Integer> newSiteIdPageSupplier(
            final IAuthenticatedUser user, final ISiteService siteService) {
        // This supplier yields the IDs themselves, so the element and its paging key are the same
        // value.
        return new IPageSupplier<Integer>() {

            @Override
            public List<Integer> getPage(final int startId, final int pageSize) {
                // The returned list holds boxed Integer values.
                return siteService.getSiteIds(user, startId, pageSize);
            }

            @Override
            public int getId(final Integer id) {
                // Auto-unboxing happens here, so a null entry in a page from getSiteIds would
                // throw NullPointerException.
                return id;
            }
        };
    }
}
