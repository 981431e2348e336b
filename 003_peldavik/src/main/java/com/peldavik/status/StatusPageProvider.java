package com.peldavik.status;

import java.util.List;

/**
 * A service part that shows rows on a status page.
 */
public interface StatusPageProvider {

    /** One entry per row; each row is a list of cell values. */
    List getStatusRows();
}
