/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.contentdirectory;

import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;

/**
 * A UPnP ContentDirectory service: subclasses answer Browse; Search finds nothing unless they
 * answer it too.
 */
public abstract class AbstractContentDirectoryService {

    public abstract BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
            long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException;

    public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult,
            long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
        return new BrowseResult(new DIDLParser().generate(new DIDLContent()), 0, 0);
    }
}
