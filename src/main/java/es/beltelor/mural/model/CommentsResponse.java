/*
 * Comments request reply: status, error text and the list of comments.
 */
package es.beltelor.mural.model;

import java.util.List;

public class CommentsResponse {

    public String status;
    public String error;
    public List<Comment> results;
}
