/*
 * RecyclerView adapter that lists saved projects. The constructor collects directories under
 * Document.getProjectsPath whose names start with ".Project" and sorts them by the modification
 * time of each project's converted file, newest first. Binding loads a preview into a separate
 * Document instance, trying the thumbnail, then the converted bitmap, then the initial bitmap. A
 * row tap loads that project into the shared Document and opens PatternActivity. The delete button
 * asks for confirmation before removing the folder from disk and from the list.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ViewHolder> {

    Activity mActivity;
    /**
     * Indexes match adapter positions; deleteSelected removes from this list and notifies the
     * adapter at the same index so the two stay aligned.
     */
    private ArrayList<File> mFiles;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageButton deleteButton;
        public TextView info;
        	
        public ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageView);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            info = itemView.findViewById(R.id.info);
            
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than bind time, because deletions shift the
                    // positions of later rows.
                    int position = getAdapterPosition(); // gets item position

                    if (position != RecyclerView.NO_POSITION) { // Check if an item was deleted, but the user clicked it before the UI removed it
                    	// The project is loaded into the shared Document before the activity
                    	// starts, so PatternActivity opens with it already in place.
                    	Document.getInstance().load(mActivity, mFiles.get(position));
            			Intent intent = new Intent(mActivity, PatternActivity.class);
                    	 // With FLAG_ACTIVITY_CLEAR_TOP, if a PatternActivity is already in the
                    	 // task, the activities above it are closed instead of stacking another
                    	 // copy.
                    	 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                         
            			mActivity.startActivity(intent);
                    }
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                      int position = getAdapterPosition(); // gets item position

                      if (position != RecyclerView.NO_POSITION) { // Check if an item was deleted, but the user clicked it before the UI removed it
                    	  deleteSelected(position);

                      }
                }
            });
            	
        }
    }

    // Collects the project folders, newest first
    public ProjectsAdapter(Activity activity) {
    	mActivity = activity;

    	mFiles = new ArrayList<>();
    	File[] files = Document.getProjectsPath(mActivity).listFiles();
        for(int i = 0, n = files.length; i < n; ++i) {
        	// indexOf == 0 means the name starts with ".Project", e.g. ".Project12" is kept and
        	// "My.Project" is skipped.
        	if(files[i].isDirectory())
        		if(files[i].getName().indexOf(".Project") == 0)
        			mFiles.add(files[i]);
        }
        
        Collections.sort(mFiles, new Comparator<File>() {

            @Override
            public int compare(File file, File other) {
            	// The arguments are swapped to sort descending, e.g. times 200 and 100 put the 200
            	// folder first. File.lastModified returns 0 for a missing file, so projects
            	// without a converted file sort last.
            	return Long.compare(Document.getConverteFile(other).lastModified(), Document.getConverteFile(file).lastModified());
            }
        });    	
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflate the custom layout
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.project_item, viewGroup, false);

        // Return a new holder instance
        return new ViewHolder(itemView);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
    	ImageView imageView = viewHolder.imageView;
        
    	
    	// A separate instance rather than the shared one from getInstance, so previews are loaded
    	// without going through the shared document.
    	Document doc = new Document();
    	Bitmap thumb = doc.getThumb(mActivity, mFiles.get(position));
		int numcolors = doc.loadNumColors(mActivity, mFiles.get(position));

    	// Fallback order: stored thumbnail, then the converted pattern, then the original image,
    	// each tried only if the previous one returned null.
    	if(thumb == null){
    		doc.loadConverted(mActivity, mFiles.get(position));
        	thumb = doc.getBitmap(Document.WHAT_VIEW.VIEW_CONVERTED);
    	}
    	
    	if(thumb == null){
    		doc.loadInitial(mActivity, mFiles.get(position));
    		thumb = doc.getBitmap(Document.WHAT_VIEW.VIEW_INITIAL);
    	}

    	imageView.setImageBitmap(thumb);
    	// Shows the count followed by the localized word, e.g. "8 colors".
    	viewHolder.info.setText(Integer.toString(numcolors) + " " + mActivity.getString(R.string.colors));
    	
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    /**
     * The position is captured when the delete button is tapped. The dialog cannot be cancelled,
     * so the user must answer yes or no.
     */
    void deleteSelected(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        
    	String askstr = mActivity.getString(R.string.askdeleteproj);
    	String yes = mActivity.getString(android.R.string.yes);
    	String no = mActivity.getString(android.R.string.no);
    	builder.setMessage(askstr)
               .setCancelable(false)
               .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int id) {
                	   // remove returns the File at that index, which is then deleted recursively.
                	   // notifyItemRemoved uses the same index so the later rows shift up by one.
                	   Utils.deleteRecursive(mFiles.remove(position));
                	   notifyItemRemoved(position);
                   }
               })
               .setNegativeButton(no, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int id) {

                   }
               });
        AlertDialog alert = builder.create();
    	alert.show();
    }
    
}
