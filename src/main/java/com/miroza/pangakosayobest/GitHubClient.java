/*
 * Builds a search URL from baseUrl and the paging arguments and fetches it synchronously on the
 * calling thread. Gson maps the JSON body onto Result, whose repos list holds one Repo per video.
 * Repo fields are named exactly as the server's JSON keys, because Gson matches them by name. Any
 * I/O failure reaches the caller unchecked.
 */
package com.miroza.pangakosayobest;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** Client of the app's video server: one page of videos a call, over HTTP. */
public class GitHubClient {
    /** The server's address; here it points at the server stand-in in stubs/ on this machine. */
    public static String baseUrl = "http://127.0.0.1:8080/";

    public static GitHubClient getClient() {
        return new GitHubClient();
    }

    public Result searchRepos(String sort, String q, String order, int page, int perPage) {
        try {
            // baseUrl must end with a slash. Only q is URL-encoded; sort and order are sent as
            // given. For example, page 2 with perPage 8 ends the URL with &page=2&per_page=8.
            URL url = new URL(baseUrl + "search?sort=" + sort + "&q=" + URLEncoder.encode(q, "UTF-8")
                    + "&order=" + order + "&page=" + page + "&per_page=" + perPage);
            try (Reader reader = new InputStreamReader(url.openStream(), "UTF-8")) {
                return new Gson().fromJson(reader, Result.class);
            }
        } catch (IOException e) {
            // Unreachable servers and bad responses reach callers as a RuntimeException wrapping
            // the IOException.
            throw new RuntimeException(e);
        }
    }

    public static class Result {
        public List<Repo> repos;
    }

    public static class Repo {
        public int id;
        public int cat_id;
        public String video_id;
        public String video_title;
        public String video_url;
        public String video_duration;
        public String video_description;
        public String video_thumbnail;
        public String category_name;
        public String song_production;
    }
}
