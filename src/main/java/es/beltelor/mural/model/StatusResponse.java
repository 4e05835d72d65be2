/*
 * Reply carrying only status and error text, used by account and upload calls.
 */
package es.beltelor.mural.model;

public class StatusResponse {

    public String status;
    public String error;
}
