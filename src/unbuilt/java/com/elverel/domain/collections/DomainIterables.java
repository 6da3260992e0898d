/*
 * Builds iterables over domain objects fetched in pages: each factory pairs a page size with a
 * page supplier from DomainSuppliers, which binds the authenticated user, a site ID where the
 * entity needs one, and a service whose getPage call fetches one page starting at a given ID.
 * PageIterable turns that supplier into a sequence of page lists, and newFlattenedIterable also
 * joins those lists into one sequence of items. Each overload without a page size forwards
 * DEFAULT_PAGE_SIZE, so every entry point ends in newPageIterable or newFlattenedIterable.
 */
package com.elverel.domain.collections;

import com.google.common.collect.Iterables;
import com.elverel.domain.collections.retriever.IPageSupplier;
import com.elverel.domain.collections.retriever.PageIterable;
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
 * Basic utilities for constructing paginated Iterables implementations for the
 * domain models
 */
public final class DomainIterables {

    /** The default number of model objects to fetch per server request */
    public static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * Yields sites one at a time while the supplier fetches them from siteService in pages of
     * DEFAULT_PAGE_SIZE, which is 100.
     */
    public static Iterable<ISite> newSitesIterable(
            final IAuthenticatedUser user, final ISiteService siteService) {
        return newSitesIterable(DEFAULT_PAGE_SIZE, user, siteService);
    }

    /**
     * The page size goes unchanged to PageIterable; each getSites call the supplier makes receives
     * only the user, a start ID and that size, with no site ID.
     */
    public static Iterable<ISite> newSitesIterable(final int pageSize,
            final IAuthenticatedUser user, final ISiteService siteService) {
        // Supplier and iterable are built on each call, so each returned Iterable has its own
        // supplier instance.
        final IPageSupplier<ISite> siteSupplier = DomainSuppliers
                .newSitePageSupplier(user, siteService);

        return newFlattenedIterable(pageSize, siteSupplier);
    }

    /**
     * Like newSitesIterable, but yields Integer site IDs fetched through siteService.getSiteIds
     * instead of ISite objects.
     */
    public static Iterable<Integer> newSiteIdsIterable(
            final IAuthenticatedUser user, final ISiteService siteService) {
        return newSiteIdsIterable(DEFAULT_PAGE_SIZE, user, siteService);
    }

    public static Iterable<Integer> newSiteIdsIterable(
            final int pageSize, final IAuthenticatedUser user,
            final ISiteService siteService) {
        // The ID supplier's getId unboxes each Integer, so an item and its ID are the same value.
        final IPageSupplier<Integer> idSupplier = DomainSuppliers
                .newSiteIdPageSupplier(user, siteService);

        return newFlattenedIterable(pageSize, idSupplier);
    }

    /**
     * Groups are listed per site, so siteId is fixed into the supplier and sent with each
     * getGroups request.
     */
    public static Iterable<IGroup> newGroupsIterable(
            final IAuthenticatedUser user, final int siteId,
            final IGroupService groupService) {
        return newGroupsIterable(DEFAULT_PAGE_SIZE, user, siteId, groupService);
    }

    public static Iterable<IGroup> newGroupsIterable(final int pageSize,
            final IAuthenticatedUser user, final int siteId,
            final IGroupService groupService) {
        final IPageSupplier<IGroup> groupSupplier = DomainSuppliers
                .newGroupPageSupplier(user, siteId, groupService);

        // Flattened like sites: the caller sees one IGroup sequence and no page boundaries.
        return newFlattenedIterable(pageSize, groupSupplier);
    }

    /**
     * Each element is a List that holds one page of sites, not a single site.
     */
    public static Iterable<List<ISite>> newSitePagesIterable(
            final int pageSize, final IAuthenticatedUser user,
            final ISiteService siteService) {
        return newPageIterable(pageSize,
                DomainSuppliers.newSitePageSupplier(user, siteService));
    }

    /**
     * Defaults to pages of 100 sites.
     */
    public static Iterable<List<ISite>> newSitePagesIterable(
            final IAuthenticatedUser user, final ISiteService siteService) {
        return newSitePagesIterable(DEFAULT_PAGE_SIZE, user, siteService);
    }

    /**
     * System users take no site ID; getSystemUsers receives just the user, the start ID and the
     * page size.
     */
    public static Iterable<List<ISystemUser>> newSystemUserPagesIterable(
            final int pageSize, final IAuthenticatedUser user,
            final ISystemUserService systemUserService) {
        return newPageIterable(pageSize, DomainSuppliers
                .newSystemUserPageSupplier(user, systemUserService));
    }

    /**
     * System user pages default to 100 per request.
     */
    public static Iterable<List<ISystemUser>> newSystemUserPagesIterable(
            final IAuthenticatedUser user,
            final ISystemUserService systemUserService) {
        return newSystemUserPagesIterable(DEFAULT_PAGE_SIZE, user,
                systemUserService);
    }

    /**
     * Uses the same group supplier as newGroupsIterable but keeps the pages instead of flattening
     * them.
     */
    public static Iterable<List<IGroup>> newGroupPagesIterable(
            final int pageSize, final IAuthenticatedUser user,
            final int siteId, final IGroupService groupService) {
        return newPageIterable(pageSize,
                DomainSuppliers.newGroupPageSupplier(user, siteId, groupService));
    }

    public static Iterable<List<IGroup>> newGroupPagesIterable(
            final IAuthenticatedUser user, final int siteId,
            final IGroupService groupService) {
        return newGroupPagesIterable(DEFAULT_PAGE_SIZE, user, siteId,
                groupService);
    }

    /**
     * Users are paged per site through userService.getUsers.
     */
    public static Iterable<List<IUser>> newUserPagesIterable(final int pageSize,
            final IAuthenticatedUser user, final int siteId,
            final IUserService userService) {
        return newPageIterable(pageSize,
                DomainSuppliers.newUserPageSupplier(user, siteId, userService));
    }

    public static Iterable<List<IUser>> newUserPagesIterable(
            final IAuthenticatedUser user, final int siteId,
            final IUserService userService) {
        return newUserPagesIterable(DEFAULT_PAGE_SIZE, user, siteId,
                userService);
    }

    /**
     * Projects of one site, fetched page by page through projectService.getProjects.
     */
    public static Iterable<List<IProject>> newProjectPagesIterable(
            final int pageSize, final IAuthenticatedUser user,
            final int siteId, final IProjectService projectService) {
        return newPageIterable(pageSize, DomainSuppliers.newProjectPageSupplier(
                user, siteId, projectService));
    }

    public static Iterable<List<IProject>> newProjectPagesIterable(
            final IAuthenticatedUser user, final int siteId,
            final IProjectService projectService) {
        return newProjectPagesIterable(DEFAULT_PAGE_SIZE, user, siteId,
                projectService);
    }

    /**
     * Workbooks and views share IWorkbookService; this supplier calls getWorkbooks.
     */
    public static Iterable<List<IWorkbook>> newWorkbookPagesIterable(
            final int pageSize, final IAuthenticatedUser user,
            final int siteId, final IWorkbookService workbookService) {
        return newPageIterable(
                pageSize,
                DomainSuppliers.newWorkbookPageSupplier(user, siteId,
                        workbookService));
    }

    /**
     * Workbook pages default to 100 per request.
     */
    public static Iterable<List<IWorkbook>> newWorkbookPagesIterable(
            final IAuthenticatedUser user, final int siteId,
            final IWorkbookService workbookService) {
        return newWorkbookPagesIterable(DEFAULT_PAGE_SIZE, user, siteId,
                workbookService);
    }

    /**
     * Views also come from the workbook service, through its getViews call, so callers pass an
     * IWorkbookService here.
     */
    public static Iterable<List<IView>> newViewPagesIterable(final int pageSize,
            final IAuthenticatedUser user, final int siteId,
            final IWorkbookService workbookService) {
        return newPageIterable(pageSize, DomainSuppliers.newViewPageSupplier(
                user, siteId, workbookService));
    }

    /**
     * View pages default to 100 per request.
     */
    public static Iterable<List<IView>> newViewPagesIterable(
            final IAuthenticatedUser user, final int siteId,
            final IWorkbookService workbookService) {
        return newViewPagesIterable(DEFAULT_PAGE_SIZE, user, siteId,
                workbookService);
    }

    /**
     * Data connections of one site, paged through getDataConnections.
     */
    public static Iterable<List<IDataConnection>> newDataConnectionPagesIterable(
            final int pageSize, final IAuthenticatedUser user,
            final int siteId,
            final IDataConnectionService dataConnectionService) {
        return newPageIterable(pageSize,
                DomainSuppliers.newDataConnectionPageSupplier(user, siteId,
                        dataConnectionService));
    }

    public static Iterable<List<IDataConnection>> newDataConnectionPagesIterable(
            final IAuthenticatedUser user, final int siteId,
            final IDataConnectionService dataConnectionService) {
        return newDataConnectionPagesIterable(DEFAULT_PAGE_SIZE, user, siteId,
                dataConnectionService);
    }

    /**
     * Favorites of one site, paged through favoriteService.getFavorites.
     */
    public static Iterable<List<IFavorite>> newFavoritePagesIterable(
            final int pageSize, final IAuthenticatedUser user,
            final int siteId,
            final IFavoritesService favoriteService) {
        return newPageIterable(pageSize,
                DomainSuppliers.newFavoritePageSupplier(user, siteId, favoriteService));
    }

    public static Iterable<List<IFavorite>> newFavoritePagesIterable(
            final IAuthenticatedUser user, final int siteId,
            final IFavoritesService favoriteService) {
        return newFavoritePagesIterable(DEFAULT_PAGE_SIZE, user, siteId, favoriteService);
    }

    /**
     * Core of the item iterables: PageIterable yields List<T> pages, and Guava's Iterables.concat
     * chains them into one Iterable<T> that polls the next page only when iteration reaches it.
     */
    static <T> Iterable<T> newFlattenedIterable(
            final int pageSize, final IPageSupplier<T> pageSupplier) {

        final Iterable<List<T>> pageIterable = new PageIterable<T>(pageSize,
                pageSupplier);

        // An empty page iterable gives an empty sequence, and iterating the result twice iterates
        // pageIterable twice, because concat returns a view.
        return Iterables.concat(pageIterable);
    }

    /**
     * Core of the page iterables: it returns the PageIterable itself, so callers see the page
     * boundaries.
     */
    static <T> Iterable<List<T>> newPageIterable(
            final int pageSize, final IPageSupplier<T> pageSupplier) {

        return new PageIterable<T>(pageSize, pageSupplier);
    }
}
