/*
 * Retrofit declarations of the LMS endpoints under /pwt. Methods that return a value or a Response
 * are synchronous and throw RetrofitError on failure, while the Callback methods run
 * asynchronously.
 */
package ru.selnevia.android.api;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Streaming;

import ru.selnevia.android.model.Library;
import ru.selnevia.android.model.Result;

public interface ApiService {
    @POST("/pwt/courselist.html")
	public Library getLibrary() throws RetrofitError;
    
    @POST("/pwt/get_style.html")
    public void getStyle(Callback<String> callback);     
    
    @Streaming
    @FormUrlEncoded
    @POST("/pwt/data_course.html")
    public Response getCoursePackage(@Field("login") String login, @Field("password") String password, @Field("course_code") String code);
    
    @FormUrlEncoded
    @POST("/pwt/data.html")
    public Response sendCourseResults(@Field("login") String login, 
			@Field("password") String password,
			@Field("data") String data);
    
    /**
     * This uses the same path as sendCourseResults but posts no form fields.
     */
    @POST("/pwt/data.html")
    public void getCourseResult(Callback<Result> callback);        
}
