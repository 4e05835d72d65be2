/*
 * Data holder for one comment, filled from the comments request's replies.
 */
package es.beltelor.mural.model;

import java.util.Date;

public class Comment {
    public long id;
    public String username;
    public Date pub_date;
    public String text;
    public String description;
    public String image_path;
}
