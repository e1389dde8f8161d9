/*
 * Builds a PDF report for the report whose id is in the static rep_id and writes it under the
 * folder named by the ExtPath preference. The Context constructor loads that folder path.
 * pdfcreate then calls DBOperation to read the project header from the report table and picks a
 * file name that is not yet taken. It writes a cover page, then one page for each row of the pages
 * table with that row's title, photo, date, location and comments. Photos are downsampled by
 * decodeFile and turned by the EXIF angle from getCameraPhotoOrientation, and HeaderFooter draws
 * the header and footer on each page as it ends.
 */
package com.tortarex.sitereporter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Pdfconvert {
	/**
	 * The longest side, in pixels, that decodeFile aims for; larger images are decoded at a
	 * power-of-two sample size close to this bound.
	 */
	private static final int IMAGE_MAX_SIZE = 1250;
	// iText pdf ------------------------------
	private static Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 20,
			Font.BOLD,BaseColor.BLACK);
	private static Font catfont1 = new Font(Font.FontFamily.TIMES_ROMAN, 18,
			Font.ITALIC,new BaseColor(37, 2, 2));
	private static Font catfont2 = new Font(Font.FontFamily.HELVETICA, 18,
			Font.ITALIC,BaseColor.BLACK);
	private static Font topFont = new Font(Font.FontFamily.COURIER, 25,Font.BOLD,BaseColor.BLACK);
	private static Font redFont = new Font(Font.FontFamily.TIMES_ROMAN, 18,
			Font.NORMAL,new BaseColor(61, 26, 4));
	private static Font subFont = new Font(Font.FontFamily.TIMES_ROMAN, 16,
			Font.BOLD);
	private static Font smallBold = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD);
	/**
	 * These are static, so they are shared by every instance: rep_id selects rows in both tables
	 * and rep_tit is the base of the PDF file name, so both are set before pdfcreate runs.
	 */
	static String rep_id="", rep_tit="";
	SQLiteDatabase db;
	/**
	 * DBOperation fills these from the report row and the cover page prints them; they stay empty
	 * when no row matches rep_id.
	 */
	String Projecttitle="",Projectdate="",Projectloc="",Projectinpc="";
	Context contextForDB;
	/**
	 * getData sets this from preferences; it is null when the key is absent, and string
	 * concatenation then puts the text null at the start of every path built from it.
	 */
	String extPath="";
	/**
	 * This suffix counter is an instance field and is never reset, so a second pdfcreate call on
	 * the same instance continues from the last number.
	 */
	int num=0;
	public Pdfconvert()
	{

	}
	/**
	 * pdfcreate needs both contextForDB and extPath, and only this constructor sets them.
	 */
	public Pdfconvert(Context mycontext)
	{
		contextForDB=mycontext;
		getData();
	}


	/**
	 * Any Exception is printed and then rethrown, so callers see database, file and iText
	 * failures. An OutOfMemoryError while adding report pages is caught inside, and the document
	 * is still closed with the pages written so far.
	 */
	public void pdfcreate() throws Exception {
		try {
			// Loads the cover fields before anything is written to the PDF.
			DBOperation();
			File to = new File(extPath+"/SiteReporter/Pdf/");
			if (!to.exists()) {
				// mkdir creates only the last directory, so extPath/SiteReporter must already
				// exist.
				to.mkdir();
			}
			File tos = new File(to,rep_tit + ".pdf");
			String path=extPath+"/SiteReporter/Pdf/"+rep_tit + ".pdf";
			String fileName=rep_tit + ".pdf";
			// Example: if Site.pdf exists, the loop tries Site_1.pdf, then Site_2.pdf, and stops
			// at the first name not found on disk.
			while(tos.exists())
			{
				num++;
				path=extPath+"/SiteReporter/Pdf/"+ rep_tit + "_" +num+".pdf";
				fileName=rep_tit + "_" +num+".pdf";
				tos = new File(extPath+"/SiteReporter/Pdf/",fileName);
			}

			// Publishes the chosen path before writing starts, so Summary can find the new file.
			Summary.pdf_path=path;
			Document document = new Document(PageSize.A4, 38, 38, 30, 30);
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(path));
			// The art box runs from 36 to 559 points across and from 54 to 788 points up;
			// HeaderFooter places its header and footer text relative to this box.
			writer.setBoxSize("art", new Rectangle(36, 54, 559, 788));
			writer.setPageEvent(new HeaderFooter());  
			document.open();
			document.addTitle("SiteReporter");
			document.addSubject("Reports");
			document.addKeywords("Images,SiteReporter,Acmesoft,Documents");
			document.addAuthor("SiteReporter");
			document.addCreator("Acmesoft Studio");



			// Fifteen blank lines push the cover title down the first page.
			for(int k=0;k<15;k++)
			{
				document.add(new Phrase("\n"));
			}

			Paragraph preface = new Paragraph();
			preface.setSpacingAfter(25);
			preface.setSpacingBefore(25);
			preface.setAlignment(com.itextpdf.text.pdf.PdfPCell.ALIGN_CENTER);
			preface.setIndentationLeft(100);
			preface.setIndentationRight(100); //REPORT

			Chunk chunk = new Chunk("REPORT", topFont);
			preface.add(chunk);
			document.add(preface);

			document.add(new Phrase("\n"));

			Phrase p1= new Phrase("Project Name: "+Projecttitle,catFont);
			Phrase p2= new Phrase("\n\nDate : "+Projectdate,catfont1);
			Paragraph preface1 = new Paragraph();
			preface1.setSpacingAfter(25);
			preface1.setSpacingBefore(25);
			preface1.setAlignment(com.itextpdf.text.pdf.PdfPCell.ALIGN_CENTER);
			preface1.setIndentationLeft(100);
			preface1.setIndentationRight(100);
			preface1.add(p1);
			preface1.add(p2);
			document.add(preface1);


			Paragraph preface3 = new Paragraph();
			preface3.setSpacingAfter(25);
			preface3.setSpacingBefore(25);
			preface3.setAlignment(com.itextpdf.text.pdf.PdfPCell.ALIGN_CENTER);
			preface3.setIndentationLeft(100);
			preface3.setIndentationRight(100);
			Phrase p4= new Phrase("Inspected By : "+Projectinpc,catfont1);
			Phrase p5= new Phrase("\n\nLocation : "+Projectloc,catfont1);
			preface3.add(p4);
			preface3.add(p5);
			document.add(preface3);

			// Ends the cover page, so the first report entry starts on a new page.
			document.newPage();


			// List item
			db=contextForDB.openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
			Cursor c2=db.rawQuery("SELECT * FROM  pages where pid=?", new String[]{String.valueOf(rep_id)});
			int titleColumn = c2.getColumnIndex("pgtitle");
			int dateColumn = c2.getColumnIndex("date");
			int locColumn = c2.getColumnIndex("ploc");
			int commentsColumn = c2.getColumnIndex("comments");
			int imageColumn = c2.getColumnIndex("imgloc");
			try{
				if(c2.moveToFirst())
				{ 
					// The loop runs getCount times and moves the cursor at the end of each pass,
					// so each row is visited once, in query order.
					for(int i=0;i<c2.getCount();i++)
					{
						String title=c2.getString(titleColumn);
						String date=c2.getString(dateColumn);
						String loc=c2.getString(locColumn);
						String comnts=c2.getString(commentsColumn);
						String imgpath=c2.getString(imageColumn);

						Paragraph preface5 = new Paragraph("Title : "+title, redFont);
						preface5.setAlignment(com.itextpdf.text.pdf.PdfPCell.ALIGN_LEFT);
						document.add(preface5);

						int deg=getCameraPhotoOrientation(contextForDB, imgpath);
						// The value default in imgpath marks an entry without a photo, and the
						// bundled no_photo.jpg asset is drawn instead.
						if(imgpath.equalsIgnoreCase("default"))
						{
							try {
								Bitmap bmp = BitmapFactory.decodeStream(contextForDB.getAssets().open("no_photo.jpg"));
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
								Image image = Image.getInstance(stream.toByteArray());
								image.setRotationDegrees(deg);

								// The longer side is scaled to fit: an image 1400 high and 1000
								// wide gets 700/1400 = 0.5, so scalePercent(50); a wider image is
								// fitted to 540 points across.
								if (image.getHeight() > image.getWidth()) {
									float percentage = 700 / image.getHeight();	
									image.scalePercent(percentage * 100);
								}
								else
								{
									float percentage = 540 / image.getWidth();
									image.scalePercent(percentage * 100);			
								}
								image.setAlignment(com.itextpdf.text.pdf.PdfPCell.ALIGN_MIDDLE);  
								image.setBorder(15);
								document.add(image);
							}
							catch(IOException ex)
							{
								// Leaves pdfcreate, but the finally block below still closes the
								// document, the cursor and the database.
								return;
							}
						}
						else
						{


							File myfile = new File(imgpath);
							// decodeFile returns null when the file can't be decoded; the page
							// then gets the bundled no_photo.jpg.
							Bitmap bmp = decodeFile(myfile);
							if (bmp == null) bmp = BitmapFactory.decodeStream(contextForDB.getAssets().open("no_photo.jpg"));
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// The bitmap is re-encoded as JPEG at quality 100, so iText receives
							// encoded image bytes rather than a Bitmap.
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							Image image = Image.getInstance(stream.toByteArray());
							int degrees=getCameraPhotoOrientation(contextForDB, imgpath);

							System.out.println("Image Height:"+image.getHeight()+"\nImage width:"+image.getWidth()+"\nOrientation:"+degrees);
							// Width divided by height as a float: 3000x4000 gives 0.75 and
							// 1080x1920 gives 0.5625, and the landscape cases 4:3 and 16:9 give
							// 1.3333334 and 1.7777778.
							float ratio = image.getWidth()/image.getHeight();

							// Fits the long side to 500 points: a 3:4 portrait becomes 375x500,
							// 9:16 becomes 282x500, and any other ratio also becomes 375x500; the
							// landscape branch mirrors these sizes.
							if (image.getHeight() > image.getWidth()) {
								if(ratio==0.75f){
									image.scaleAbsolute(375, 500);
								}
								else if(ratio==0.5625f){
									image.scaleAbsolute(282, 500);
								}else
								{
									image.scaleAbsolute(375, 500);
								}	

							} else
							{
								if(ratio==1.3333334f)
								{	
									image.scaleAbsolute(500, 375);
								}else if(ratio==1.7777778f)
								{
									image.scaleAbsolute(500, 282);
								}else
								{
									image.scaleAbsolute(500, 375);
								}

							}
							image.setAlignment(com.itextpdf.text.pdf.PdfPCell.ALIGN_MIDDLE); 
							image.setBorder(15);
							// The EXIF angle is negated here, while the default-image branch
							// passes deg unchanged.
							image.setRotationDegrees(-degrees);
							document.add(image);

						}
						//date1
						Paragraph preface6 = new Paragraph(date, catfont1);
						preface6.setAlignment(com.itextpdf.text.pdf.PdfPCell.ALIGN_RIGHT);
						document.add(preface6);

						//loc
						Paragraph preface7 = new Paragraph(loc, catfont1);
						preface7.setAlignment(com.itextpdf.text.pdf.PdfPCell.ALIGN_RIGHT);
						document.add(preface7);

						//comments
						Paragraph preface8 = new Paragraph(comnts, catfont2);
						preface8.setAlignment(com.itextpdf.text.pdf.PdfPCell.ALIGN_LEFT);
						document.add(preface8);

						// Each pages row gets its own PDF page.
						document.newPage();
						c2.moveToNext();
					}
				}

			}catch(OutOfMemoryError ex)
			{
				ex.printStackTrace();
			}
			finally
			{

				// Closing the document completes the file on disk; this runs after a normal
				// finish, after the caught OutOfMemoryError and after the early return.
				document.close();
				c2.close();
				db.close();
			}



		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Adds the given number of paragraphs, each holding a single space; with zero or a negative
	 * count nothing is added.
	 */
	private static void addEmptyLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
			paragraph.add(new Paragraph(" "));
		}
	}

	/**
	 * Reads the report rows for rep_id. If several rows match, the fields keep the values from the
	 * last one. An SQLException is caught without output, other exceptions are printed, and the
	 * cursor and database are closed in every case.
	 */
	public void DBOperation()
	{
		db=contextForDB.openOrCreateDatabase("ReportXDB", Context.MODE_PRIVATE, null);
		Cursor c1=db.rawQuery("SELECT * FROM  report where pid=?", new String[]{String.valueOf(rep_id)});
		int titleColumn = c1.getColumnIndex("ptitle");
		int dateColumn = c1.getColumnIndex("date");
		int locColumn = c1.getColumnIndex("ploc");
		int inspectorColumn = c1.getColumnIndex("pinspc");

		try
		{
			if(c1.moveToFirst()) 
			{
				for(int i=0;i<c1.getCount();i++)
				{
					Projecttitle=c1.getString(titleColumn);
					Projectdate=c1.getString(dateColumn);
					Projectloc=c1.getString(locColumn);
					Projectinpc=c1.getString(inspectorColumn);
					c1.moveToNext();
				}
			}
		}
		catch(SQLException ex)
		{

		}

		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			c1.close();
			db.close();
		}
	}

	private void getData() 
	{
		SharedPreferences lprefs = contextForDB.getSharedPreferences("ReportX", Context.MODE_PRIVATE);
		extPath = lprefs.getString("ExtPath", null);
	}
	/**
	 * Decodes in two passes: the first reads only the image bounds, and the second decodes with a
	 * power-of-two inSampleSize. Any exception, including an unreadable or missing file, gives
	 * null.
	 */
	private  Bitmap decodeFile(File f){
		Bitmap b = null;
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// Example: a longest side of 4000 gives log(1250/4000)/log(0.5), about 1.68, which
				// rounds to 2, so scale is 4 and the decoded side is about 1000 pixels.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (Exception e) {}
		return b;
	}


	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees, and any other value to 0; a path
	 * whose EXIF data can't be read also gives 0.
	 */
	public static int getCameraPhotoOrientation(Context context,
			String dir)
	{
		int rotate = 0;
		try {

			File imageFile = new File(dir);

			ExifInterface exif = new ExifInterface(
					imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return rotate;
	}


	
	
	/**
	 * Page event handler that pdfcreate registers on the writer; onEndPage draws a header phrase
	 * at the top of the art box and three centred footer lines at its bottom.
	 */
	class HeaderFooter extends PdfPageEventHelper{
		/**
		 * header[0] is drawn on even pages and header[1] on odd pages.
		 */
		Phrase[] header = new Phrase[2];  
		/**
		 * Incremented at each page start and reset to 1 in onChapter; onEndPage takes page parity
		 * from the writer, not from this field.
		 */
		int pagenumber;
	  @Override  
	  public void onOpenDocument(PdfWriter writer, Document document) {  
	  } 
	  @Override  
	  public void onChapter(PdfWriter writer, Document document,  
	      float paragraphPosition, Paragraph title) {  
		  
		  
		  
	    header[1] = new Phrase(title.getContent());  
	    pagenumber = 1;  
	  }
	  @Override  
	  public void onStartPage(PdfWriter writer, Document document) {  
		 
	    pagenumber++;  
	  }
	  @Override  
	  public void onEndPage(PdfWriter writer, Document document) { 
		 
	    Rectangle rect = writer.getBoxSize("art");
	    // Even pages put header[0] right-aligned at the box's top-right corner, and odd pages put
	    // header[1] left-aligned at its top-left corner.
	    switch(writer.getPageNumber() % 2) { 
	    case 0:  
	      ColumnText.showTextAligned(writer.getDirectContent(),  
	          Element.ALIGN_RIGHT, header[0],  
	          rect.getRight(), rect.getTop(), 0);  
	      break;  
	    case 1:  
	      ColumnText.showTextAligned(writer.getDirectContent(),  
	          Element.ALIGN_LEFT, header[1],  
	          rect.getLeft(), rect.getTop(), 0);  
	      break;  
	    }  
	    // The footer text lines sit 20 and 33 points below the box bottom and the rule 3 points
	    // below it; with the bottom at 54, the lowest line is 21 points above the page edge.
	    ColumnText.showTextAligned(writer.getDirectContent(),  
		        Element.ALIGN_CENTER, new Anchor("For Jobs, www.jobs-board.example | For all Subcontracts,  www.subcontracts.example "),
		        (rect.getLeft() + rect.getRight()) / 2, rect.getBottom() -20, 0);
	    
	    ColumnText.showTextAligned(writer.getDirectContent(),  
		        Element.ALIGN_CENTER, new Anchor("Site Reporter App developed by www.acmesoft.example"),
		        (rect.getLeft() + rect.getRight()) / 2, rect.getBottom() -33, 0);
	    
	    ColumnText.showTextAligned(writer.getDirectContent(),  
		        Element.ALIGN_CENTER, new Phrase("_______________________________________________________________________________________________"),
		        (rect.getLeft() + rect.getRight()) / 2, rect.getBottom() - 3, 0);
	    
	    
	  }  
	}
	
	
}
