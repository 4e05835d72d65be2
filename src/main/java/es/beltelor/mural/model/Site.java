/*
 * Serializable data holder for one site, used in site lists and single-site detail replies.
 */
package es.beltelor.mural.model;

import java.io.Serializable;
import java.util.Date;

public class Site implements Serializable {
    public long id;
    public String username;
    public String name;
    public String description;
    public String url;
    /**
     * Boxed types may be null here, while primitive id and comments default to zero.
     */
    public Float lat;
    public Float lng;
    public Date pub_date;
    public Date creation_date;
    public String artist;
    public Boolean is_public;
    public String category;
    public String image_path;
    public int comments;

}
