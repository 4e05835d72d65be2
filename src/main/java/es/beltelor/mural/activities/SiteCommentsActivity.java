/*
 * Lists the comments of the site whose id arrives in the launching intent. They are fetched from
 * the server each time the activity resumes, so returning from the add-comment screen reloads the
 * list. getComments empties the adapter and disables the list, then fills it from an asynchronous
 * Retrofit call. The options menu opens AddCommentActivity with the same site id.
 * CommentArrayAdapter builds each row with the author, the formatted date, the text and an
 * optional image that opens full-screen when tapped.
 */
package es.beltelor.mural.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import es.beltelor.mural.R;
import es.beltelor.mural.model.Comment;
import es.beltelor.mural.model.CommentsResponse;
import es.beltelor.mural.network.ApiClient;
import es.beltelor.mural.network.ApiInterface;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SiteCommentsActivity extends BaseActivity
{
	/**
	 * Stays 0 when the intent carries no "site_id" extra, and that 0 is then sent to the server as
	 * the site id.
	 */
	long siteId = 0;
	ProgressDialog progressDialog;
	ListView mListView;
	
	/**
	 * Passed to the adapter in onCreate, so at first it is the list the adapter displays from.
	 */
	ArrayList<Comment> comments = new ArrayList<Comment>();
	CommentArrayAdapter commentAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_comments);
		
		siteId = getIntent().getLongExtra("site_id", 0);
		ArrayList sites = (ArrayList) getIntent().getSerializableExtra("sites");
		
		mListView = findViewById(R.id.item_list);
		
		// A single adapter lives for the whole activity; getComments only changes its contents.
		commentAdapter = new CommentArrayAdapter(this, comments);
		mListView.setAdapter(commentAdapter);
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onResume also runs right after onCreate, so this one call covers both the first load and
		// later returns to the screen.
		getComments();
	}
	
	public void emptyCommentAdapter()
	{
		comments.clear();
		commentAdapter.clear();
		commentAdapter.notifyDataSetChanged();
		// The list stays disabled until a successful response re-enables it, so taps are ignored
		// while loading or after an error.
		mListView.setEnabled(false);
	}
	
	public void getComments()
	{
		// Empty the items from previous data
		emptyCommentAdapter();
		
		ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
		// Kept in a field so the callbacks can dismiss this spinner.
		progressDialog = ProgressDialog.show(SiteCommentsActivity.this, "", "Cargando", true, true);
		Call<CommentsResponse> call = apiService.getComments(siteId);
		call.enqueue(new Callback<CommentsResponse>(){
			@Override
			public void onResponse(Call<CommentsResponse> call, Response<CommentsResponse> response)
			{
				progressDialog.cancel();
				CommentsResponse commentsResponse = response.body();
				if (commentsResponse.status.equals("OK"))
				{
					// This rebinds the field to the response list. The adapter keeps its own list,
					// which receives the entries through addAll, and getView reads them from
					// there.
					comments = (ArrayList<Comment>) commentsResponse.results;
					commentAdapter.addAll(comments);
					commentAdapter.notifyDataSetChanged();
					mListView.setEnabled(true);
				}
				else
				{
					Toast.makeText(SiteCommentsActivity.this, commentsResponse.error, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<CommentsResponse> call, Throwable t)
			{
				Log.d("DEBUG", t.toString());
				progressDialog.cancel();
				call.cancel();
				Toast.makeText(SiteCommentsActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.comment_menu, menu);
		// Returning true shows the menu inflated above.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.add_comment:
				goToAddComment();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void goToAddComment()
	{
		Intent i = new Intent(SiteCommentsActivity.this, AddCommentActivity.class);
		// Passes the same site id so the new comment is attached to this site.
		i.putExtra("site_id", siteId);
		startActivity(i);
	}

	// Adapter for filling the comments details
	public class CommentArrayAdapter extends ArrayAdapter<Comment>
	{
		private final Context context;
		private final ArrayList<Comment> comments;
	
		public CommentArrayAdapter(Context context, ArrayList<Comment> comments)
		{
			// The resource id is -1 because getView inflates its own layout instead of using the
			// adapter's default view.
			super(context, -1, comments);
			this.context = context;
			this.comments = comments;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated for each position and bound from that position's comment.
			View rowView = inflater.inflate(R.layout.comment_details, parent, false);
	
			final Comment comment = comments.get(position);
	
			TextView tv = rowView.findViewById(R.id.username);
			// Html.fromHtml renders the username in bold, followed by " el " and the publication
			// date as day/month/year with a 24-hour time.
			tv.setText(Html.fromHtml("<b>" + comment.username + "</b>" + " el " + DateFormat.format("dd/MM/yyyy HH:mm", comment.pub_date)));
	
			tv = rowView.findViewById(R.id.text);
			tv.setText(comment.text);
	
			ImageView contentImageView = rowView.findViewById(R.id.contentImageView);
			// Comments without an image path hide the image view with GONE, so the row takes no
			// space for it.
			if (comment.image_path != null)
			{
				Picasso.with(getContext()).load("http://images.example/mural/" + comment.image_path).noFade().into(contentImageView);
	
				contentImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Intent i = new Intent(getContext(), FullScreenImageActivity.class);
						// The full-screen activity receives the same URL that the thumbnail was
						// loaded from.
						i.putExtra("imageURL", "http://images.example/mural/" + comment.image_path);
						startActivity(i);
					}
				});
	
				contentImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				contentImageView.setVisibility(View.GONE);
			}
	
			return rowView;
		}
	}
}
