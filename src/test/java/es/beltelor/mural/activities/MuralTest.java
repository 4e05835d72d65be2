/*
 * Tests the mural screens: details, the comments list, adding a comment, help, and full-screen
 * photos. setUp registers and logs in a user on a new server for each test, so sites and comments
 * created through the API get ids 1, 2 and so on in creation order and show that user as author.
 * site() builds the intent these screens read, and started() takes the next intent an activity
 * started and checks its target class. Async content such as photos and lists is awaited with
 * Backend.waitFor before assertions.
 */
package es.beltelor.mural.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import es.beltelor.mural.R;
import es.beltelor.mural.model.Comment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MuralTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Later API calls to save sites and comments run as this user, whose name appears in the
        // catalog and comment lines.
        Backend.user("ana", "secreta");
    }

    @After
    public void tearDown() throws Exception {
        Backend.stop();
    }

    static Intent site(long id) {
        // The screens read the site id as a long from the "site_id" extra.
        return new Intent().putExtra("site_id", id);
    }

    static Intent started(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so successive calls see later
        // launches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void madridWithPhoto() throws Exception {
        // Uses the same field order as Backend.site but adds the photo part, so this site's image
        // is the first upload.
        Backend.ok(Backend.api().saveSite(Backend.part("Madrid"), Backend.part("Un mural"), Backend.part(40.4168),
                Backend.part(-3.7038), Backend.part("Banksy"), Backend.part("2020-05-01"), Backend.photo()));
    }

    @Test
    public void detailsShowTheMuralShareItAndOpenItsPhotoAndComments() throws Exception {
        madridWithPhoto();
        Backend.ok(Backend.api().saveComment(Backend.part("Precioso"), Backend.part(1), null));
        SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class, site(1)).setup().get();
        ImageView photo = details.findViewById(R.id.contentImageView);
        // The photo loads asynchronously, and the text fields are only checked once it has
        // arrived.
        Backend.waitFor(() -> photo.getDrawable() != null);
        View content = details.findViewById(android.R.id.content);
        assertEquals("Madrid", Backend.text(content, R.id.name));
        assertEquals("Un mural", Backend.text(content, R.id.description));
        // The catalog line ends with the save time as dd/MM/yyyy HH:mm.
        assertTrue(Backend.text(content, R.id.username).matches("Catalogado por ana el \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals("Creado por Banksy el 01/05/2020", Backend.text(content, R.id.artist));

        photo.performClick();
        assertEquals("http://mural-server.example/mural/photos/1.jpg",
                started(details, FullScreenImageActivity.class).getStringExtra("imageURL"));
        shadowOf(details).clickMenuItem(R.id.share);
        Intent share = shadowOf(details).getNextStartedActivity();
        // Sharing sends plain text whose body is a hashtag and a link built from the site's
        // latitude and longitude.
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        assertEquals("#streetartmap http://mural-server.example/mural/?lat=40.4168&lng=-3.7038",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The comments button is labelled with the count and opens the comments screen for the
        // same site.
        Backend.press(details, "1 comentarios");
        assertEquals(1, started(details, SiteCommentsActivity.class).getLongExtra("site_id", 0));
    }

    @Test
    public void detailsHideWhatAMuralLacksAndShowTheServersError() throws Exception {
        Backend.site("Sol", "", "", "", 40.4168, -3.7038);
        SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class, site(1)).setup().get();
        Backend.waitFor(() -> Backend.text(details.findViewById(android.R.id.content), R.id.name).equals("Sol"));
        // A site saved with empty description, artist and no photo hides those three views.
        for (int id : new int[] {R.id.description, R.id.artist, R.id.contentImageView}) {
            assertEquals(View.GONE, details.findViewById(id).getVisibility());
        }
        Backend.press(details, "Nuevo comentario");
        assertEquals(1, started(details, AddCommentActivity.class).getLongExtra("site_id", 0));

        // Id 9 does not exist on the new server; the screen reports it with a toast, which the
        // test waits for by its text.
        Robolectric.buildActivity(SiteDetailsActivity.class, site(9)).setup();
        Backend.waitFor(() -> "El mural no existe".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anHttpErrorStatusLeavesDetailsCommentsAndTheCommentFormOpen() throws Exception {
        Backend.site("Sol", "", "", "", 40.4168, -3.7038);
        // From here every request answers 503; the details load, the comments load and the comment
        // save each fail with a toast, three in all.
        Backend.failWith(503);
        SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class, site(1)).setup().get();
        SiteCommentsActivity comments = Robolectric.buildActivity(SiteCommentsActivity.class, site(1)).setup().get();
        AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, site(1)).setup().get();
        Backend.fill(add, R.id.textEditText, "Bonito");
        Backend.press(add, "Guardar");
        Backend.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error accediendo a los datos del servidor"));
        // The comment form stays open after a failed save.
        assertFalse(add.isFinishing());

        shadowOf(details).clickMenuItem(R.id.share);
        details.findViewById(R.id.comments).performClick();
        // With no site loaded, share and the comments button start nothing.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void commentsListWithTheirPhotos() throws Exception {
        madridWithPhoto();
        // The first comment has a photo, the second upload after the site's, and the second
        // comment has none; the list keeps the order in which they were saved.
        Backend.ok(Backend.api().saveComment(Backend.part("Precioso"), Backend.part(1), Backend.photo()));
        Backend.ok(Backend.api().saveComment(Backend.part("Me encanta"), Backend.part(1), null));
        SiteCommentsActivity comments = Robolectric.buildActivity(SiteCommentsActivity.class, site(1)).setup().get();
        ListView list = comments.findViewById(R.id.item_list);
        Backend.waitFor(() -> list.getAdapter().getCount() == 2);

        View first = list.getAdapter().getView(0, null, list);
        assertTrue(Backend.text(first, R.id.username).startsWith("ana el "));
        assertEquals("Precioso", Backend.text(first, R.id.text));
        first.findViewById(R.id.contentImageView).performClick();
        assertEquals("http://images.example/mural/photos/2.jpg",
                started(comments, FullScreenImageActivity.class).getStringExtra("imageURL"));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Me encanta", Backend.text(second, R.id.text));
        // A comment without a photo hides its image view.
        assertEquals(View.GONE, second.findViewById(R.id.contentImageView).getVisibility());
    }

    @Test
    public void addsACommentWithAPhotoFromTheCommentsMenu() throws Exception {
        Backend.site("Sol", "", "", "", 40.4168, -3.7038);
        ActivityController<SiteCommentsActivity> controller =
                Robolectric.buildActivity(SiteCommentsActivity.class, site(1)).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.add_comment);
        AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class,
                started(controller.get(), AddCommentActivity.class)).setup().get();
        Backend.press(add, "Guardar");
        // Empty text is rejected locally with the required-field error.
        assertEquals("Campo requerido", ((EditText) add.findViewById(R.id.textEditText)).getError());

        Backend.fill(add, R.id.textEditText, "Bonito");
        Backend.pickPhoto(add);
        Backend.press(add, "Guardar");
        Backend.waitFor(add::isFinishing);
        List<Comment> saved = Backend.api().getComments(1).execute().body().results;
        assertEquals("Bonito", saved.get(0).text);
        assertArrayEquals(Backend.PHOTO, Backend.get("http://images.example/mural/" + saved.get(0).image_path));

        // Resuming the comments screen is expected to reload the list, which then holds the new
        // comment.
        controller.pause().resume();
        ListView list = controller.get().findViewById(R.id.item_list);
        Backend.waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void helpOpensFromTheMapMenu() throws Exception {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(maps).clickMenuItem(R.id.help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started(maps, HelpActivity.class)).setup().get();
        // Help opens from the map menu, and its text is checked for a phrase.
        assertTrue(Backend.text(help.findViewById(android.R.id.content), R.id.helpTextView).contains("toca un marcador"));
    }

    @Test
    public void fullScreenShowsThePhotoAtItsUrl() throws Exception {
        madridWithPhoto();
        Intent intent = new Intent().putExtra("imageURL", "http://media.example/uploads/photos/1.jpg");
        FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get();
        ImageView photo = full.findViewById(R.id.fullScreenImageView);
        // The view gets a drawable only after the image at the given URL has been fetched, so the
        // test passes once it appears.
        Backend.waitFor(() -> photo.getDrawable() != null);
    }
}
