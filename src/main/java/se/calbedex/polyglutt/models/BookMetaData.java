/*
 * Builds one book's metadata from one JSON object of the book list. bookId is required, and a
 * missing one throws JSONException. availability and language fall back to optString's empty
 * default, and absent language arrays become empty lists. The availability checks compare exact
 * lowercase strings, so any other value reads as neither none nor restricted.
 */
package se.calbedex.polyglutt.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BookMetaData {

    public int bookId;
    public String availability;
    public String language;
    public ArrayList<String> audioLanguages;
    public ArrayList<String> videoLanguages;

    public BookMetaData(JSONObject json) throws JSONException {
        bookId = json.getInt("bookId");
        availability = json.optString("availability");
        language = json.optString("language");
        audioLanguages = languageKeys(json.optJSONArray("audioLanguages"));
        videoLanguages = languageKeys(json.optJSONArray("videoLanguages"));
    }

    public boolean availabilityIsNone() {
        return "none".equals(availability);
    }

    public boolean availabilityIsRestricted() {
        return "restricted".equals(availability);
    }

    public String getDefaultLanguageKeyForBook() {
        return language;
    }

    private static ArrayList<String> languageKeys(JSONArray keys) throws JSONException {
        ArrayList<String> languageKeys = new ArrayList<>();
        // The null check in the loop condition turns an absent array into an empty list instead of
        // an exception.
        for (int i = 0; keys != null && i < keys.length(); i++) {
            languageKeys.add(keys.getString(i));
        }
        return languageKeys;
    }
}
