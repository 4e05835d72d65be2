/*
 * Single-site detail reply: status, error text and one site result.
 */
package es.beltelor.mural.model;

public class SiteDetailsResponse {

    public String status;
    public String error;
    public Site result;
}
