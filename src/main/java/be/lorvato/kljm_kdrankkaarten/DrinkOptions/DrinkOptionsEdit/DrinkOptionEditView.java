/*
 * Builds one editable card for a drink option: its photo fills the card and a vertical stack of
 * controls sits on top of it. For an existing option, changing the name, price or active switch,
 * or picking a new photo, reveals the save button. Saving asks for a pass and checks it with
 * Leiding.CheckPas. It then writes any new photo as a compressed JPEG named after the option id,
 * removes orphaned photos, logs a ChangeDrinkOption and hands the changed option to the owning
 * DrinkOptionsEdit. With a null option the card only offers name and price fields, which
 * NewDrinkOptionFromThis reads later.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionsEdit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.DrinkOptions.CurrencyInput;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Leiding;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.ChangeDrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DrinkOptionEditView extends RelativeLayout {
	/**
	 * Null for the card that creates a new option; each null check in the constructor chooses
	 * between that card and the editor of an existing option.
	 */
	final DrinkOption drink_option;
	final DrinkOptionsEdit edit_options;
	private ImageView move;
	private ImageView photo;
	private CurrencyInput price;
	private EditText name;
	private Switch active;
	private TextView save;
	/**
	 * Child covering the whole card for an existing option, and null otherwise; because it is
	 * added last, it lies above all the controls.
	 */
	final View drag_helper;

	/**
	 * Bitmap handed over by PickedImage and written only when a save is confirmed; nothing here
	 * clears it after a save.
	 */
	private Bitmap new_image_to_save = null;

	/**
	 * Request code passed to startActivityForResult when the image picker opens.
	 */
	final public static int PICK_IMAGE = 1;

	public DrinkOptionEditView(final Context context, final DrinkOption drink_option, final DrinkOptionsEdit edit_options) {
		super(context);

		this.drink_option = drink_option;
		this.edit_options = edit_options;

		setBackgroundColor(Color.WHITE);

		//Load image
		Bitmap image_to_add = null;
		if(drink_option != null)
		{
			// Photos are stored as <PhotosDirectory>/<id>.jpg, and the save handler writes to the
			// same path.
			File image_file = new File (DrinkOption.PhotosDirectory(context)+"/"+Long.toString(drink_option.id)+".jpg");

			if(image_file.exists())
			{
				image_to_add = BitmapFactory.decodeFile(image_file.getPath());
			}
		}

		//Loaded image or default image
		photo = new ImageView(getContext());
		// Falls back to the bundled image when there is no option, no file, or a file that
		// BitmapFactory cannot decode.
		if(image_to_add == null)
		{
			photo.setImageResource(R.drawable.default_drink_image);
		}
		else {
			photo.setImageBitmap(image_to_add);
		}
		photo.setScaleType(ImageView.ScaleType.FIT_CENTER);

		addView(photo, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		//Price
		LinearLayout price_layout = new LinearLayout(context);
		price_layout.setOrientation(LinearLayout.HORIZONTAL);

		price = new CurrencyInput(getContext());
		price.setId(5);
		// The hint shows the current price, or 100 on a new card, because an empty field means
		// keep the old value in the save handler and in NewDrinkOptionFromThis.
		price.SetHint(drink_option == null ? 100L : drink_option.price);
		price.setTextColor(Color.BLACK);
		price.setBackgroundColor(0xCCFFFFFF);
		price.setPadding(7,7,7,7);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 4;
		price_layout.addView(price, params);

		// Only an existing option gets change listeners, and each one reveals the save button,
		// which starts invisible.
		if(drink_option != null)
		{
			price.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					save.setVisibility(VISIBLE);
				}
			});
		}

		//Change photo and name
		LinearLayout name_save_layout = new LinearLayout(context);
		name_save_layout.setOrientation(LinearLayout.VERTICAL);

		//Change photo
		if(drink_option != null)
		{
			TextView change_photo = new TextView(context);
			change_photo.setText("Wijzig afbeelding");
			change_photo.setTextColor(Color.BLUE);
			change_photo.setBackgroundColor(0xCCFFFFFF);
			change_photo.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			params9.weight = 1;
			name_save_layout.addView(change_photo, params9);

			change_photo.setOnClickListener(v -> {
				((DrinkOptionsEdit)context).view_to_send_picture = this;
				Intent photoPickerIntent = new Intent();
				photoPickerIntent.setType("image/*");
				photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
				((Activity)context).startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), PICK_IMAGE);
			});
		}
		else {
			// A placeholder with the same weight keeps the name field at the same height as on an
			// edit card.
			View empty = new View(context);
			LinearLayout.LayoutParams empty_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			empty_params.weight = 1;
			name_save_layout.addView(empty, empty_params);
		}

		//Name
		name = new EditText(getContext());
		name.setId(6);
		name.setHint(drink_option == null ? "Consumptie" : drink_option.name);
		name.setTextColor(Color.BLACK);
		name.setBackgroundColor(0xCCFFFFFF);
		name.setPadding(7,7,7,7);

		name_save_layout.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		if(drink_option != null)
		{
			name.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					save.setVisibility(VISIBLE);
				}
			});
		}

		//Save and delete
		LinearLayout save_delete_layout = new LinearLayout(context);
		save_delete_layout.setOrientation(LinearLayout.HORIZONTAL);

		//Save
		save = new TextView(context);
		save.setText("Sla op");
		TextViewCompat.setAutoSizeTextTypeWithDefaults(save, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
		save.setTextColor(Color.WHITE);
		save.setBackgroundColor(0xFF11CC66);
		save.setPadding(7,6,7,6);
		save.setGravity(Gravity.CENTER);
		// Stays hidden until an edit happens; the text, switch and picture hooks are what make it
		// visible.
		save.setVisibility(INVISIBLE);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		params2.weight = 5;
		save_delete_layout.addView(save, params2);

		save.setOnClickListener(v -> {
			EditText edit_text = new EditText(context);
			edit_text.setHint("Pas ...");
			edit_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			new AlertDialog.Builder(context)
					.setTitle("Sla wijzigingen op")
					.setMessage("Sla de gemaakte wijzigingen op")
					.setView(edit_text)
					.setNegativeButton("Annuleer", (dialog, which) -> { })
					.setPositiveButton("Ja", (dialog, which) -> {
						// A null result from the pass check ends the save with nothing written or
						// logged; otherwise the returned pass is stored in the log entry.
						String pas = Leiding.CheckPas(edit_text.getText().toString(), context);
						if(pas == null)
						{
							return;
						}
						// The active switch exists only for an existing option, so this handler
						// relies on drink_option being non-null.
						Boolean new_active = active.isChecked();
						String new_name = drink_option.name;
						long new_price = drink_option.price;
						// An empty name or a zero price keeps the stored value; for example,
						// typing only the name Cola keeps the old price.
						if(!name.getText().toString().isEmpty())
						{
							new_name = name.getText().toString();
						}
						if(price.CurrencyValue() != 0)
						{
							new_price = price.CurrencyValue();
						}
						//else, is getText().toString().isEmpty(), so use old value

						DrinkOption drink_option_with_changes = new DrinkOption(drink_option.id, new_name, new_price, new_active);
						// Never reassigned, so the flag passed to the log below is true exactly
						// when a new image was picked.
						Boolean has_new_photo = true;
						if(new_image_to_save != null)
						{
							File dirOfPhotos = new File(DrinkOption.PhotosDirectory(context));
							// mkdir creates only the last directory level, and its result is not
							// checked.
							if(!dirOfPhotos.exists())
							{
								dirOfPhotos.mkdir();
							}
							//Set alpha to white
							if(new_image_to_save.hasAlpha())
							{
								for (int x = 0; x < new_image_to_save.getWidth(); x++) {
									for (int y = 0; y < new_image_to_save.getHeight(); y++) {
										int color = new_image_to_save.getPixel(x, y);
										if((color & 0xFF000000) != 0xFF000000 ) {
											int alpha = color >>> 24;
											int bg = (0xFF - alpha) * 0xFF;
											color = 0xFF000000 | (((0x00FF0000 & color) >> 16) * alpha + bg) / 0x100 << 16
													| (((0x0000FF00 & color) >> 8) * alpha + bg) / 0x100 << 8
													| ((0x000000FF & color) * alpha + bg) / 0x100;

											new_image_to_save.setPixel(x, y, color);

										}
									}
								}
							}

							//Write image
							//Compress until at most 10 KB
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// The first pass uses quality 30. Each retry while the output exceeds
							// 10240 bytes resets the stream and uses 35, 30, 25 and so on down to
							// 5. After that, quality reaches 0 and the loop stops whatever the
							// size.
							int quality = 35;
							new_image_to_save.compress(Bitmap.CompressFormat.JPEG, 30, stream);
							while (stream.size() > 10*1024)
							{
								stream.reset();
								new_image_to_save.compress(Bitmap.CompressFormat.JPEG, quality, stream);
								quality = quality - 5;
								if(quality==0)
								{
									break;
								}
							}

							//Write to the file
							try {
								File file_to_write = new File(DrinkOption.PhotosDirectory(context)+"/"+Long.toString(drink_option_with_changes.id)+".jpg");
								// Any old photo for this id is deleted and then replaced; write
								// failures are only printed, and the option change still goes
								// ahead.
								if(file_to_write.exists())
								{
									file_to_write.delete();
								}
								FileOutputStream out = new FileOutputStream(file_to_write);
								out.write(stream.toByteArray());
								out.close();
							}
							catch (Exception e) {
								e.printStackTrace();
							}

							//Remove leftover files
							File[] files = dirOfPhotos.listFiles();
							for(File file : files)
							{
								Boolean should_be_deleted = true;
								for(DrinkOption drinkOption : DrinkOption.AllDrinkOptions(context))
								{
									if(file.getName().equals(drinkOption.id + ".jpg"))
									{
										should_be_deleted = false;
										break;
									}
								}
								if(should_be_deleted)
								{
									file.delete();
								}
							}

						}
						// Logs the old and new option first, then notifies the editor with the
						// changed copy; the original drink_option object is not modified here.
						Logboek.VoegNiewItemToe(new ChangeDrinkOption(new_image_to_save == null ? !has_new_photo : has_new_photo, drink_option, drink_option_with_changes, pas), context);

						edit_options.DrinkOptionChanged(drink_option_with_changes);

					}).show();
		});

		//Delete
		if(drink_option != null)
		{
			TextView delete = new TextView(context);
			delete.setText("X");
			TextViewCompat.setAutoSizeTextTypeWithDefaults(delete, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
			delete.setGravity(Gravity.CENTER);
			delete.setTextColor(Color.WHITE);
			delete.setBackgroundColor(0xFFFF0000);
			delete.setPadding(7,6,7,6);
			delete.setId(3);

			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params3.weight = 1;
			save_delete_layout.addView(delete, params3);

			// Removal goes straight to the editor, with no confirmation or pass prompt on this
			// card.
			delete.setOnClickListener(v -> edit_options.RemoveDrinkOption(drink_option));
		}

		//Move dragger
		if(drink_option != null)
		{
			move = new ImageView(context);
			move.setBackgroundResource(R.drawable.arrow4_green);
			move.setScaleType(ImageView.ScaleType.FIT_CENTER);

			move.setOnLongClickListener(v -> {
				// The shadow is drawn from the whole card, and the card itself is passed as the
				// drag's local state.
				DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(this);
				startDrag(ClipData.newPlainText("", ""), shadowBuilder, this, 0);
				return true;
			});

			LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params7.weight = 1;

			price_layout.addView(move, params7);
		}

		//Add to layout
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params4.weight = 1;
		layout.addView(save_delete_layout, params4);

		//Active
		if(drink_option != null)
		{
			active = new Switch(context);
			active.setText("Actief:");
			active.setBackgroundColor(0xCCFFFFFF);
			active.setChecked(drink_option.is_active);
			active.setPadding(7,7,7,7);
			// Thumb and track are tinted green when active and orange when not, and the listener
			// below repeats this on every toggle.
			active.getThumbDrawable().setColorFilter(drink_option.is_active ? 0xFF00DD55 : 0xFFFF6633, PorterDuff.Mode.MULTIPLY );
			active.getTrackDrawable().setColorFilter(!drink_option.is_active ? 0xFFFF6633: 0xFF00DD55, PorterDuff.Mode.MULTIPLY );

			LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
			params6.weight = 1;
			layout.addView(active, params6);

			active.setOnCheckedChangeListener((checkbox, value) -> {
				active.getThumbDrawable().setColorFilter(active.isChecked() ? 0xFF00DD55 : 0xFFFF6633, PorterDuff.Mode.MULTIPLY);
				active.getTrackDrawable().setColorFilter(!active.isChecked() ? 0xFFFF6633 : 0xFF00DD55, PorterDuff.Mode.MULTIPLY);
				save.setVisibility(VISIBLE);
			});
		}

		LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
		params8.weight = 2;
		layout.addView(name_save_layout, params8);

		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params5.weight = 1;
		layout.addView(price_layout, params5);

		addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		if(drink_option != null)
		{
			drag_helper = new View(context);
			addView(drag_helper, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		else {
			drag_helper = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passes the width spec for both dimensions, so the card is measured as tall as it is
		// wide.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	/**
	 * Shows the chosen bitmap at once and reveals save; the bitmap is only flattened, compressed
	 * and written when the save dialog is confirmed.
	 */
	public void PickedImage(Bitmap image_to_save)
	{
		new_image_to_save = image_to_save;
		photo.setImageBitmap(image_to_save);
		save.setVisibility(VISIBLE);
	}

	/**
	 * Builds a new, active option from the create card's fields, using Consumptie and 100 when the
	 * name is empty or the price is zero; the caller supplies the id.
	 */
	public DrinkOption NewDrinkOptionFromThis(int id)
	{
		String new_name = "Consumptie";
		if(!name.getText().toString().isEmpty())
		{
			new_name = name.getText().toString();
		}
		long new_price = 100;
		if(price.CurrencyValue() != 0)
		{
			new_price = price.CurrencyValue();
		}
		//else, is getText().toString().isEmpty(), so use old value
		return new DrinkOption(id, new_name, new_price, true);
	}
}
