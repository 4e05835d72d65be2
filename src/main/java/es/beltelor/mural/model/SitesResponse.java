/*
 * Site list reply: status, error text and the list of sites.
 */
package es.beltelor.mural.model;

import java.util.List;

public class SitesResponse {

    public String status;
    public String error;
    public List<Site> results;
}
