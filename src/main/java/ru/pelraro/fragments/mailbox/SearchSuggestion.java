package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

/**
 * A person the server suggests for a search: name, email and the server's weight (heavier comes
 * first). The search key joins the spellings a user may type, for local matching.
 */
public class SearchSuggestion implements Serializable {

    private static final long serialVersionUID = 5194830297760251384L;

    private final String name;
    private final String email;
    private final double weight;
    private String searchKey;

    public SearchSuggestion(String name, String email, double weight) {
        this.name = name;
        this.email = email;
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public double getWeight() {
        return weight;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}
