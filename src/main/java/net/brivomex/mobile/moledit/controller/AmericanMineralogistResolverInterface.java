/*
 * Declares the contract for a mineral search service. search reports its matches asynchronously
 * through SearchCallback as a list of SearchResult records, and retrieve takes one of those
 * records back to act on it.
 */
package net.brivomex.mobile.moledit.controller;

import java.util.ArrayList;

public interface AmericanMineralogistResolverInterface {

  /**
   * Holds one match. Its fields are set only by the constructor and are exposed read-only through
   * the getters.
   */
  public class SearchResult {
    private String name;
    private String url;
    private String title;
    private int year;

    public SearchResult(String name, String url, String title, int year) {
      this.name = name;
      this.url = url;
      this.title = title;
      this.year = year;
    }

    public String getName() {
      return this.name;
    }

    public String getURL() {
      return this.url;
    }

    public String getTitle() {
      return this.title;
    }

    public int getYear() {
      return this.year;
    }
  }

  public interface SearchCallback {
    void onSearchComplete(
        ArrayList<SearchResult> searchResults);
  }

  void search(String name, String tag, boolean searchAll, SearchCallback callback);

  void retrieve(SearchResult item);
}
