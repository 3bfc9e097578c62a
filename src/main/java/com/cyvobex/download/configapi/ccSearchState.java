/*
 * Pairs a name with a boolean flag, both public fields that can also be read through getters.
 */
package com.cyvobex.download.configapi;

public class ccSearchState {
    public boolean isSearch;
    public String searchName;
    public ccSearchState(String name, boolean bSearch) {
        isSearch = bSearch;
        searchName = name;
    }

    public String getSearchName() {
        return searchName;
    }

    public boolean isSearch() {
        return isSearch;
    }
}
