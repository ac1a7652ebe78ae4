/*
 * Edits an image notation, which is made of a comment, images already stored with it and bitmaps
 * newly picked from the gallery. The activity adds the editing fragment once, with the notation id
 * and date from its intent, and passes save and current-model calls on to it. The notation being
 * edited is kept in BackgroundData under "background_data_image_notation"; the load callback, the
 * list, the context menu actions, the gallery result and save all read or change that one entry.
 * After each change checkReady rebuilds the list from it. An existing notation is fetched by id, a
 * missing id starts a new one, and a successful save clears the entry and closes the screen.
 */
package com.ixraria.brirelor.ui.diary.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ixraria.brirelor.logic.model.ImageNotation;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.diary.GetNotationRequest;
import com.ixraria.brirelor.logic.request.diary.SaveNotationRequest;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.ImageDecoder;
import com.ixraria.brirelor.ui.util.ModelInputBinder;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.io.IOException;
import java.util.List;

public class ImageNotationEditActivity extends SaveHelperBrireLorActivity {

    /**
     * Short alias for the image notation keys used throughout the fragment.
     */
    private static ImageNotation image = S.Notation.Image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_notation_edit_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would put a second fragment in the container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString(S.Notation.id, getIntent()
                    .getStringExtra(S.Notation.id));
            arguments.putString(S.Notation.date, getIntent()
                    .getStringExtra(S.Notation.date));

            ImageNotationFragment fragment = new ImageNotationFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment).commit();
        }
    }

    /**
     * Looks up the fragment by its container id, so it is null until the add transaction has run.
     */
    private ImageNotationFragment getFragment() {
        return (ImageNotationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);

    }

    @Override
    protected void onSave() {
        getFragment().onSave();
    }

    @Override
    protected Model getCurrentModel() {
        return getFragment().getCurrentModel();
    }

    public static class ImageNotationFragment extends BrireLorFragment {

        /**
         * Request code for the gallery chooser, matched again in onActivityResult.
         */
        private static final int PICK_IMAGE = 1;

        private EditText inputComment;
        private ArrayAdapter<Object> adapter;
        /**
         * Set when a context menu opens and read when one of its items is chosen, so it always
         * refers to the row the menu was opened for.
         */
        private Object selectedItem;
        /**
         * Created once by checkReady and also used by getCurrentModel to copy the comment back
         * into the notation.
         */
        private ModelInputBinder binder;

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.save, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem) {
            boolean handled = true;

            switch (menuItem.getItemId()) {
            case R.id.save:
                // toastOffline shows a message and returns true when there is no connection, so
                // saving goes ahead only when online.
                if (!Utilities
                        .toastOffline(
                                getActivity(),
                                R.string.To_add_photos_you_need_an_internet_connection)) {
                    onSave();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
            }

            return handled;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            setHasOptionsMenu(true);

            View rootView = inflater.inflate(
                    R.layout.image_notation_edit_fragment, container, false);

            final ListView imageList = (ListView) rootView
                    .findViewById(R.id.imageList);

            inputComment = (EditText) rootView.findViewById(R.id.inputComment);

            LinearLayout addImage = (LinearLayout) rootView
                    .findViewById(R.id.addImage);

            // A long press opens the image menu, and the click listener below opens the same menu
            // on a plain tap.
            registerForContextMenu(imageList);

            // Runs on first creation, and on a recreation that finds no notation in BackgroundData
            // (the process was restarted). Otherwise the notation there is reused, keeping unsaved
            // edits.
            if (savedInstanceState == null || BackgroundData.get("background_data_image_notation") == null) {
                Bundle arguments = getArguments();
                String id = arguments.getString(S.Notation.id);

                // With an id the stored notation is fetched, and checkReady runs again from the
                // callback once it has arrived.
                if (id != null) {
                    GetNotationRequest request = new GetNotationRequest(
                            S.Notation.Types.image, id)
                            .setExpire(-1L);

                    getBrireLorManager().loadOnce(request,
                            new ModelListener() {

                                @Override
                                public void onRequestSuccess(Model result) {
                                    BackgroundData.put(
                                            "background_data_image_notation",
                                            result);
                                    checkReady();
                                }

                                @Override
                                public void onRequestFailure(
                                        SpiceException spiceException) {
                                    spiceException.printStackTrace();
                                    // If the load fails the screen closes, since there is no
                                    // notation to edit.
                                    ImageNotationFragment.this.getActivity().finish();
                                }
                            });
                } else {
                    // Without an id a new notation of the image type is built with the date from
                    // the arguments and stored straight away, so the checkReady call at the end of
                    // this method finds it.
                    Model notation = new Model();
                    notation.put(S.Notation.notation_type,
                            S.Notation.Types.image);
                    notation.put(image.date, getArguments().getString(S.Notation.date));
                    BackgroundData.put(
                            "background_data_image_notation", notation);
                }
            }

            FragmentActivity activity = getActivity();
            // The list holds two kinds of items: Model entries for images already stored with the
            // notation and Bitmap entries for pictures picked here.
            adapter = new ArrayAdapter<Object>(activity,
                    R.layout.image_notation_edit_list_item) {

                @Override
                public View getView(int position, View convertView,
                        ViewGroup parent) {

                    // Recycled rows keep their ImageView in the tag, so only new rows have to look
                    // it up.
                    if (convertView == null) {
                        convertView = inflater.inflate(
                                R.layout.image_notation_edit_list_item, parent,
                                false);

                        ImageView image = (ImageView) convertView
                                .findViewById(R.id.imageView);

                        convertView.setTag(image);
                    }

                    ImageView image = (ImageView) convertView.getTag();
                    Object item = getItem(position);

                    if (item instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) item;

                        // The size is used as width in size[0] and height in size[1] before the
                        // bitmap is shown.
                        int[] size = Utilities.instance().getMaxImageSize(
                                bitmap, getResources());

                        image.getLayoutParams().width = size[0];
                        image.getLayoutParams().height = size[1];
                        image.setImageBitmap(bitmap);
                    } else if (item instanceof Model) {
                        Model m = (Model) item;

                        // Stored images are loaded from their large_url into the row instead of
                        // being held in memory.
                        Utilities.instance()
                                .niceLoad(
                                        getContext(),
                                        m.getString(S.Notation.Image.large_url))
                                .into(image);
                    }

                    return convertView;
                }
            };
            imageList.setAdapter(adapter);

            imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    imageList.showContextMenuForChild(view);
                }
            });

            addImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImageFromGallery();
                }
            });

            // Covers the new notation and one reused from BackgroundData; while a load is still
            // pending it finds nothing and does nothing.
            checkReady();
            return rootView;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {

            super.onCreateContextMenu(menu, v, menuInfo);

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.image_notation, menu);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The position from the menu info is the row the menu was opened on, and that item is
            // kept for onContextItemSelected.
            selectedItem = adapter.getItem(info.position);
        }

        @Override
        public boolean onContextItemSelected(MenuItem menuItem) {
            boolean handled = true;

            // Only local bitmaps can be rotated; stored images stay null here and lead to the
            // error toasts below.
            Bitmap selectedBitmap = null;
            if (selectedItem instanceof Bitmap) {
                selectedBitmap = (Bitmap) selectedItem;
            }

            final Model notation = BackgroundData
                    .get("background_data_image_notation");

            // The dialog listener acts on this copy, the item the menu was opened for, even if
            // selectedItem changes before the user confirms.
            final Object item = selectedItem;

            switch (menuItem.getItemId()) {
            case R.id.action_delete:
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.Delete_image))
                        .setMessage(
                                getString(R.string.Do_you_really_want_to_delete_the_image))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                        // A local bitmap is simply dropped from the list to
                                        // upload, while a stored image is removed from the list
                                        // and its id is recorded in delete_image_ids for the save
                                        // request.
                                        if (item instanceof Bitmap) {
                                            Bitmap b = (Bitmap) item;

                                            List<Bitmap> list = notation
                                                    .getList(image.add_images);

                                            list.remove(b);
                                        } else if (item instanceof Model) {
                                            Model m = (Model) item;
                                            List<Model> list = notation
                                                    .getModelList(image.images);

                                            list.remove(m);

                                            List<String> delete = notation
                                                    .getStringList(image.delete_image_ids);
                                            delete.add(m.getString(image.id));
                                        }

                                        checkReady();
                                    }
                                }).setNegativeButton(android.R.string.no, null)
                        .show();

                break;
            case R.id.action_rotate_90:
                if (selectedBitmap != null) {
                    Bitmap source = selectedBitmap;

                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);

                    // The rotated bitmap is a new object, and width and height swap: an 800x600
                    // source becomes 600x800.
                    Bitmap rotated = Bitmap.createBitmap(source, 0, 0,
                            source.getWidth(), source.getHeight(), matrix, true);

                    // Adding the rotated copy and then removing the source moves it to the end:
                    // add_images [A, B] becomes [B, A'] after rotating A, and that is the order
                    // shown after the stored images.
                    List<Bitmap> list = notation.getList(image.add_images);
                    list.add(rotated);
                    list.remove(source);

                    checkReady();
                } else {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.Error)
                                    + ": "
                                    + getString(R.string.Only_local_files_can_be_rotated),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_rotate_270:
                if (selectedBitmap != null) {
                    Bitmap source = selectedBitmap;

                    Matrix matrix = new Matrix();
                    matrix.postRotate(270);

                    Bitmap rotated = Bitmap.createBitmap(source, 0, 0,
                            source.getWidth(), source.getHeight(), matrix, true);

                    // Same replacement as the 90 degree case, turned the other way.
                    List<Bitmap> list = notation.getList(image.add_images);
                    list.add(rotated);
                    list.remove(source);

                    checkReady();
                } else {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.Error)
                                    + ": "
                                    + getString(R.string.Only_local_files_can_be_rotated),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
            }

            return handled;
        }

        /**
         * Does nothing until a notation is in BackgroundData. The binder is created only once, so
         * the comment field is bound a single time. Stored images come first and local bitmaps
         * after, which fixes the adapter positions. The host must be a
         * SaveHelperBrireLorActivity.
         */
        @SuppressWarnings("unchecked")
        private void checkReady() {
            Model notation = BackgroundData
                    .get("background_data_image_notation");

            if (notation != null) {
                if (binder == null) {
                    binder = new ModelInputBinder(notation, getActivity());
                    binder.bind(inputComment, S.Notation.Image.description);
                }

                // The adapter is cleared first, so repeated calls after each change do not list
                // the same images twice.
                adapter.clear();
                adapter.addAll(notation.getModelList(S.Notation.Image.images));

                List<Bitmap> bitmaps = notation
                        .getList(S.Notation.Image.add_images);
                adapter.addAll(bitmaps);

                ((SaveHelperBrireLorActivity) getActivity()).setLoaded(true);
            }
        }

        /**
         * Asks any app that can supply an image through a chooser; the result comes back to this
         * fragment's onActivityResult with PICK_IMAGE.
         */
        public void selectImageFromGallery() {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(photoPickerIntent,
                    "Select Picture"), PICK_IMAGE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode,
                Intent imageReturnedIntent) {

            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

            final Model notation = BackgroundData
                    .get("background_data_image_notation");

            switch (requestCode) {
            case PICK_IMAGE:
                // A cancelled pick or one without result data is ignored.
                if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
                    Uri selectedImage = imageReturnedIntent.getData();

                    try {
                        // The result can arrive after the fragment is detached, or before an
                        // existing notation has loaded, in which case the picked image is dropped.
                        if (getActivity() != null && notation != null) {
                            // If decoding throws an IOException, the trace is printed and nothing
                            // is added to the notation.
                            Bitmap bitmap = ImageDecoder.decodeUri(getActivity(), selectedImage, 1000);
                            List<Bitmap> list = notation
                                    .getList(image.add_images);
                            list.add(bitmap);

                            checkReady();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }

        /**
         * Returns the shared notation with the latest comment text, or null while an existing
         * notation is still loading.
         */
        public Model getCurrentModel() {
            Model notation = BackgroundData
                    .get("background_data_image_notation");

            // Copies the comment text into the model. binder is null until checkReady has found a
            // notation, and then there is nothing to copy.
            if (binder != null) {
                binder.readBack();
            }
            return notation;
        }

        /**
         * Sends the current notation to be saved; on success it clears the shared entry, shows the
         * save banner and closes the screen when the banner is dismissed.
         */
        public void onSave() {
            Model current = getCurrentModel();

            SaveNotationRequest request = new SaveNotationRequest(current);
            getBrireLorManager().execute(request,
                    new ToastingModelListener(getActivity()) {

                        @Override
                        public void onSuccess(Model result) {
                            // Clearing the entry makes the next opening of this screen build or
                            // load the notation again instead of reusing the saved one.
                            BackgroundData.put(
                                    "background_data_image_notation",
                                    null);

                            Utilities.showSaveBanner(ImageNotationFragment.this.getActivity(), new Utilities.BannerClose() {
                                @Override
                                public void onBannerClose() {
                                    ImageNotationFragment.this.getActivity().finish();
                                }
                            });
                        }
                    }.progress(R.string.general_saving_progress));
        }
    }
}
