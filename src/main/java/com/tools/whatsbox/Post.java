package com.tools.whatsbox;

/**
 * A tip under "tips". The no-argument constructor and the setters let the database build it.
 */
public class Post {

    private String title, content;

    public Post() {
    }

    public Post(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
