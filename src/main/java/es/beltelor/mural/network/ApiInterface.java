/*
 * Declares the server's endpoints as Retrofit methods, each returning a Call that does nothing
 * until it is executed or enqueued. Paths are relative, so they resolve against the Retrofit
 * instance's base URL. Account and upload calls return only a status and error, while the three
 * read calls return sites, one site, or the comments for a site id.
 */
package es.beltelor.mural.network;

import es.beltelor.mural.model.CommentsResponse;
import es.beltelor.mural.model.SiteDetailsResponse;
import es.beltelor.mural.model.SitesResponse;
import es.beltelor.mural.model.StatusResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Interface for the Retrofit communication.
 */
public interface ApiInterface {

    /**
     * Form-encoded POST in which each argument becomes one field, named by its annotation.
     */
    @FormUrlEncoded
    @POST("register/")
    Call<StatusResponse> register(@Field("username") String username,
                                       @Field("password") String password,
                                       @Field("email") String email);

    @FormUrlEncoded
    @POST("login/")
    Call<StatusResponse> login(@Field("email") String email,
                          @Field("password") String password);

    /**
     * Logout is a GET whose only input is the response_type query value.
     */
    @GET("logout/")
    Call<StatusResponse> logout(@Query("response_type") String type);

    @FormUrlEncoded
    @POST("restore_password/")
    Call<StatusResponse> recoverPassword(@Field("email") String email);

    @FormUrlEncoded
    @POST("change_password/")
    Call<StatusResponse> changePassword(@Field("password") String password);

    /**
     * The image part has no name in its annotation, so the MultipartBody.Part passed in must carry
     * its own form name.
     */
    @Multipart
    @POST("save_new_comment/")
    Call<StatusResponse> saveComment(@Part("text") RequestBody text, @Part("site_id") RequestBody siteId,
                                     @Part MultipartBody.Part image);

    /**
     * Text values, coordinates included, travel as RequestBody parts alongside one image part.
     */
    @Multipart
    @POST("save_new_site/")
    Call<StatusResponse> saveSite(@Part("site_name") RequestBody name,
                                  @Part("site_description") RequestBody site_description,
                                  @Part("site_lat") RequestBody site_lat,
                                  @Part("site_lng") RequestBody site_lng,
                               @Part("artist") RequestBody artist,
                               @Part("creation_date") RequestBody creationDate,
                               @Part MultipartBody.Part image);

    @GET("get_sites")
    Call<SitesResponse> getSites();

    @GET("get_site_details")
    Call<SiteDetailsResponse> getSiteDetails(@Query("site_id") long id);

    @GET("get_comments")
    Call<CommentsResponse> getComments(@Query("site_id") long id);
}
