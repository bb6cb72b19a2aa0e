/*
 * Supports an image-editing activity: it loads a picked image into the activity's view as the raw
 * bitmap, sets how the view scales it, rotates it, and draws the draggable overlays onto a copy of
 * it for saving. A dialog lets the user type text and pick a random text colour, border colour and
 * asset font. Its OK button passes the text and colours to a listener, and addTextToBitmap then
 * builds a DraggableText from them, using the font name last stored in myfont. The context given
 * to the constructor is kept in a static field and cast to EditActivity by several methods, so it
 * has to be that activity.
 */
package com.sp999.sticker.activities.helper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sp999.sticker.activities.EditActivity;
import com.sp999.sticker.common.CameraBitmapUtils;
import com.sp999.sticker.model.DraggableBitmap;
import com.sp999.sticker.model.DraggableText;
import com.sp999.textmeen.R;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

public class EditActivityHelper {
	/**
	 * Static, so every instance shares it and the latest constructor call replaces it;
	 * popupTextEdit builds its views with it, and other methods cast it to EditActivity.
	 */
	private static Context mContext;
	public AssetManager mgr;
	private final static String TAG = "EditActivityHelper";
	public Typeface font;
	/**
	 * Scratch RGB channels in 0..255: c1..c3 hold the text colour and are reused by the border
	 * button, and cx1..cx3 hold the contrasting border colour.
	 */
	int c1,c2,c3,cx1,cx2,cx3;
	public int textColor,borderColor;
	/**
	 * Asset file name of the chosen font, the array entry plus ".ttf"; addTextToBitmap reads it
	 * rather than taking a font argument.
	 */
	public String myfont;
	/**
	 * Font names without extension; each is loaded from the assets through mgr as "<name>.ttf".
	 */
	public String[] fontarr={ "Ackbar","AidaSerifBold","Angleterre Book","Benegraphic","Berolina-Oblique","BigBrotherClassizism","BigSlabHammer","BigSwingingSlabS","BlaxBloxx",
		  "Bodidota","BoogieNightsShadowNF","BrassLBr","BrasspSC","BrianJames-Contour" ,
		  "Bullpen","CONTRAI_","CONTRA__","CactusSandwichFill","Carissma","Cavalier","Centuriqua-Ultra 2","Centuriqua-Ultra","ChopinScript",		  "Chunkfive Ex"
		  ,"ClassizismAntiquaBook","CloisterBlack","DampfPlatzsh","DeconStruct-LightOblique","DeconstructaWide-ExpandedUltra" 
		  ,"Drift___","Dynamo","EQUINE__","ESTROG__","FIGHTT__","Famirids."
		  ,"FatSansRound","FetteSteinschrift","FolksXXHeavy","GiambattistaVsPetit","Grave Digger","GrobeDeutschmeister"
		  ,"GuinnessExtraStoutNF","HobbyHorseNF","IMMORTAL","Indira_K","J811____"
		  ,"KOMIKABG","KOMIKAGL","KOMIKAP_","KOMIKATR","KOMIKAX_","Kingthings Serifique","Kingthings Xander"
		  ,"KittyKatt","Klimes","LABRIT__","Lemiesz","MarinumBreezed","Marlboro","Mary Jane Small Caps"
		  ,"Montague","MutterKrauseHalbfett","Nougat ExtraBlack","OldTypefaces","Omega","OnKochsRoots"
		  ,"OneSlot","Overmuch Regular","PackardClipperNF","Pamela","PanAmText","Plain Squashed"
		  ,"Pointersisters-Bold","Primitive","Prothesis-Caribiqu","PyriformTonesNF","Renegade Master"
		  ,"RoughRockys","RoundslabSerif","Sans Serif Shaded","Sho-CardCapsNF","Squealer","Strenuous"
		  ,"StripedSansBlack","ThinManGiambattista","Thunderman","TitanOne-Regular","Tobago Poster"
		  ,"Tribeca","VANIEL 2 Bold Italic","VlaanderenShadowNF","WaschkuecheGrob","WickedWoman"
		  ,"Zippo","abstract_slab","adrip1","cookies&milk-Regular","detonate","euphorig","goodfish-bold"
		  ,"goodfish-bolditalic","helsinki","junegull","ka1","kingsbridge ex bd it","neural","opensticks"
		  ,"phorfeis","planetbe","plasmati","propaganda","typodermic","whitrabt"
};
	public EditActivityHelper(Context context,AssetManager mymgr)
	{
		mContext = context;
		this.mgr = mymgr;
	}
	
	/**
	 * Downsamples the picked image with rotation enabled, then shows it and stores it as the raw
	 * bitmap; on any exception it only logs, and the view keeps what it showed before.
	 */
	public void displayPreviewImage(Uri selectedImageUri,EditActivity act )
	{
		try {

			Boolean needRotate = true;
			Bitmap bitmap = CameraBitmapUtils.downSampleBitmap(
					selectedImageUri,act,needRotate);
			act.getImageView().setImageBitmap(bitmap);
			act.setRawBitmap(bitmap);
			Log.i(TAG,"display ok");
		} catch (Exception e) {
			Log.v(TAG,"some error occur");
			e.printStackTrace();
		}
		
	}
	/**
	 * A fitMode of 1 fits the whole image inside the view; any other value fills the view and
	 * crops the overflow.
	 */
	public void fix(Uri selectedImageUri,int fitMode,EditActivity act )
	{
		try {
          
           if(fitMode==1){
        	act.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
           }else
           {
        	act.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);   
           }
			
		} catch (Exception e) {
			Log.v(TAG,"some error occur");
			e.printStackTrace();
		}
		
		Log.i(TAG,"display ok");
	}
	/**
	 * Angle is in degrees; for example, 90 applied to a 400x300 raw bitmap yields a 300x400 one.
	 * If there is no raw bitmap, the exception is caught and logged.
	 */
	public void rotate(Uri selectedImageUri,int angle,EditActivity act )
	{
		try {
	         Matrix matrix = new Matrix();
	         matrix.postRotate(angle);
	         Bitmap nbitmap=act.getRawBitmap();
	         // Rotates by angle degrees into a new bitmap and stores it as the raw bitmap, so later
	         // saves draw on the rotated image.
	         nbitmap = Bitmap.createBitmap(nbitmap, 0, 0, nbitmap.getWidth(), nbitmap.getHeight(), matrix, true);
			act.getImageView().setImageBitmap(nbitmap);
			act.setRawBitmap(nbitmap);
			
			
		} catch (Exception e) {
			Log.v(TAG,"some error occur");
			e.printStackTrace();
		}
		
		Log.i(TAG,"display ok");
	}
	public void popupTextEdit(final popupTextEditListener listener){
	    // The first pick of colours and font sets myfont; the colour values are drawn again
	    // further down.
	    Random rnd = new Random();
		c1 = rnd.nextInt(256);
	    c2 = rnd.nextInt(256);
	    c3 = rnd.nextInt(256);
	    // border colour channels contrast with the text colour channels
	    if (c1 > 125) cx1=0 + rnd.nextInt(80);
	      else cx1=rnd.nextInt(100) + 156;
	    if (c2 > 125) cx2=0 + rnd.nextInt(80);
	      else cx2=rnd.nextInt(100) + 156;
	    if (c3 > 125) cx3=0 + rnd.nextInt(80);
	      else cx3=rnd.nextInt(100) + 156;
	    // For example, a text channel of 200 (above 125) pairs with a border channel from 0 to 79,
	    // and a channel of 50 pairs with one from 156 to 255.
	    borderColor=Color.argb(255,cx1,cx2,cx3);
	    textColor=Color.argb(255, c1,c2,c3);
	    // Picks a random font so that text added without pressing the font button still has one;
	    // an empty entry falls back to the first font.
	    String fontsel=fontarr[rnd.nextInt(fontarr.length)];
	    if (fontsel.equals("")) fontsel=fontarr[0];
	    myfont=fontsel+".ttf";
	    final AlertDialog.Builder addTextDialog = new AlertDialog.Builder(mContext);
	    LinearLayout layout = new LinearLayout(mContext);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    // The dialog content is a vertical stack: title, text input, then the colour, font and
	    // border buttons.
	    layout.setLayoutParams(new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));
	   

	    TextView titleView = new TextView(mContext);
	    DrawerLayout.LayoutParams lparams=new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT,DrawerLayout.LayoutParams.WRAP_CONTENT);
	    titleView.setLayoutParams(lparams);
	    titleView.setTextAppearance(mContext, android.R.style.TextAppearance_Large);
	    titleView.setText(R.string.form);
	    layout.addView(titleView);

	         addTextDialog.setTitle(R.string.addtext);

	    final EditText input = new EditText(mContext);
	       
	    layout.addView(input);
	    // Replaces the colours from the first draw; these second values are the ones the buttons
	    // show and OK returns unless a button changes them.
	    rnd = new Random();
	    c1 = rnd.nextInt(256);
	    c2 = rnd.nextInt(256);
	    c3 = rnd.nextInt(256);
	    if (c1 > 125) cx1=0 + rnd.nextInt(80);
	      else cx1=rnd.nextInt(100) + 156;
	    if (c2 > 125) cx2=0 + rnd.nextInt(80);
	      else cx2=rnd.nextInt(100) + 156;
	    if (c3 > 125) cx3=0 + rnd.nextInt(80);
	      else cx3=rnd.nextInt(100) + 156;
	    borderColor=Color.argb(255,cx1,cx2,cx3);
	    textColor=Color.argb(255, c1,c2,c3);
	    final Button bt1 = new Button(mContext);
	    bt1.setText(R.string.changecol);
	    bt1.setBackgroundColor(textColor);
	    // Picks a fully random text colour with no contrast rule against the border, and previews
	    // it as the button background.
	    bt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 Random rnd = new Random();
				  c1 = rnd.nextInt(256);
			      c2 = rnd.nextInt(256);
			      c3 = rnd.nextInt(256);
			      textColor=Color.argb(255, c1,c2,c3);
			      bt1.setBackgroundColor(textColor);
			      bt1.setTextSize(20);
			}
		});
	    	layout.addView(bt1);
	    final Button bt2 = new Button(mContext);
	    bt2.setText(R.string.changefont);
	  
	    bt2.setTextSize(20);
	    // Starts with the typeface from the last font-button press (or none yet), which may differ
	    // from the font chosen above.
	    bt2.setTypeface(font);
	    bt2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Chooses a new random font, loads it from the assets and previews it on the
				// button; the updated myfont is what the added text will use.
				Random rnd = new Random();
			    String fontsel=fontarr[rnd.nextInt(fontarr.length)];
			    if (fontsel.equals("")) fontsel=fontarr[0];
			    myfont=fontsel+".ttf";
			    font = Typeface.createFromAsset(mgr, myfont);
			    bt2.setTypeface(font);
			     
			}
		});
	    	layout.addView(bt2);
	    	final Button bt3 = new Button(mContext);
		    bt3.setText(R.string.changeborder);
		    bt3.setBackgroundColor(borderColor);
		    // Picks a random border colour with no contrast rule, overwriting c1..c3 as well.
		    bt3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					 Random rnd = new Random();
					  c1 = rnd.nextInt(256);
				      c2 = rnd.nextInt(256);
				      c3 = rnd.nextInt(256);
				      borderColor=Color.argb(255, c1,c2,c3);
				      bt3.setBackgroundColor(borderColor);
				      bt3.setTextSize(20);
				}
			});
		    	layout.addView(bt3);
	    addTextDialog.setView(layout);

	    // Reads textColor and borderColor when OK is clicked, so the latest button presses take
	    // effect.
	    addTextDialog.setPositiveButton(R.string.add,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	listener.onOkClick(input.getText().toString(),textColor,borderColor);  
	            }
	        });

	    // Cancel only closes the dialog; onCancelClick is not called from here.
	    addTextDialog.setNegativeButton(R.string.cancel,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        });
	    addTextDialog.show();
	}
	
	
	/**
	 * Adds the text as an overlay at scale 1.0 with the font in myfont; the mgr parameter shadows
	 * the field of that name.
	 */
	public void addTextToBitmap(String text,int textColor,int borderColor,AssetManager mgr){
		EditActivity act=(EditActivity)mContext;
		
		DraggableText textBmp=new DraggableText(null,text, textColor, borderColor, mgr,myfont);
		act.getImageView().addOverlayBitmap(textBmp, 1.0f);
	}
	
	public void flipActiveBitmap(){
		EditActivity act=(EditActivity)mContext;
		// Invalidates after flipping so the view redraws with the flipped overlay.
		act.getImageView().flipActiveBitmap();
		act.getImageView().invalidate();	
	}
		

	/**
	 * Looks for tmp_file.jpg at the root of external storage and throws if it is absent; otherwise
	 * it returns a file Uri.
	 */
	public Uri getRawTempFile() throws Exception
	{
		File tempDir= Environment.getExternalStorageDirectory();
		  tempDir=new File(tempDir.getAbsolutePath()+"/tmp_file.jpg");
		  if(!tempDir.exists()) {
			  throw new Exception("file not exist");
		  }
        return Uri.fromFile(tempDir);
	}
	
	@SuppressLint("NewApi")
	public Bitmap saveCurrentBitmap()
	{
		EditActivity act=(EditActivity)mContext;
		Bitmap origRawImage = act.getRawBitmap();
		// Canvas needs a mutable bitmap, so overlays are drawn on an ARGB_8888 copy and the raw
		// bitmap is left unchanged. With no raw bitmap there is nothing to save.
		Bitmap rawImage = origRawImage == null ? null : origRawImage.copy(Bitmap.Config.ARGB_8888, true);
		
		if(rawImage==null)
		{
			  return null;
		}else
		{
			 Canvas canvas = new Canvas(rawImage);
			  RectF   scaledImg= act.getImageView().getInnerBitmapSize(); 
			  // Ratio of raw pixels to displayed pixels; for example, a 2000 px wide raw image
			  // shown 500 px wide gives a scale of 4.
			  float scale=(float)rawImage.getWidth()/scaledImg.width();
			  List<DraggableBitmap> stampList=act.getImageView().getOverlayList();
			  // With no overlays, the copy is returned unchanged.
			  if(stampList.size()>0)
			  {
				  Enumeration<DraggableBitmap> e = Collections.enumeration(stampList);
				  while(e.hasMoreElements())
				  {
					  DraggableBitmap dBmp=e.nextElement();
					  // Maps each overlay from view coordinates to raw-image pixels: first its own
					  // move/rotate/scale matrix, then removal of the margin offset of the
					  // displayed image, then the scale.
					  Matrix finalMtx = new Matrix();
					  Matrix marginMtx=dBmp.getMarginMatrix();
					  float[] moveArr=new float[9];
					  marginMtx.getValues(moveArr);
					  float x = -moveArr[Matrix.MTRANS_X];
					  float y = -moveArr[Matrix.MTRANS_Y];
					  Matrix moveBackMtx =new Matrix();
					  moveBackMtx.postTranslate(x,y);
					  
					  Matrix manipulateMtx=dBmp.getCurrentMatrix();
					  Matrix scaleMtx=new Matrix();
					  scaleMtx.postScale(scale, scale,0,0);
					  
					  if(manipulateMtx==null)
					  {
						  manipulateMtx= new Matrix();
					  }
					  
					  // postConcat applies the steps in this order; for example, a point at view
					  // (120,80) with margin (20,30) becomes (100,50), then (400,200) at scale 4.
					  finalMtx.postConcat(manipulateMtx);
					  finalMtx.postConcat(moveBackMtx);
					  finalMtx.postConcat(scaleMtx);

					   canvas.drawBitmap(dBmp.mBitmap,finalMtx,null );
				  }
				  
			 }
			
		}
	
		return rawImage;
	}
	
	
	/**
	 * onOkClick is called by the dialog's positive button with the typed text and the current text
	 * and border colours.
	 */
	public interface popupTextEditListener{
	    public void onOkClick(String input,int textColor,int borderColor);
	    public void onCancelClick();
	}
}
