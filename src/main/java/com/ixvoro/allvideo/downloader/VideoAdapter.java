/*
 * Binds a list of MediaItem entries to grid cells that show a thumbnail, an optional duration
 * footer and a delete icon. Tapping a thumbnail starts VideoPlayerActivity with every listed path
 * and the tapped index. Tapping delete goes through DeleteClickListener, which edits videos and
 * calls this adapter's notify methods. The list is shared by reference with the code that built
 * the adapter, and a null list counts as empty.
 */
package com.ixvoro.allvideo.downloader;

import android.app.Activity;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoro.allvideo.downloader.ModelClass.MediaItem;
import com.ixvoro.allvideo.downloader.Utility.AppUtility;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private View inflatedView;
    /**
     * Inflates rows, loads thumbnails and starts the player and the delete dialog;
     * DeleteConfirmListener also uses it for toasts and the media scan.
     */
    Activity activity;
    /* paths of the listed videos, handed to the player */
    private ArrayList<String> videoPaths = new ArrayList<>();
    List<MediaItem> videos;
    private VideoAdapter.ViewHolder viewHolder;

    public VideoAdapter(Activity activity, List<MediaItem> videos) {
        this.videos = videos;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        inflatedView = LayoutInflater.from(activity).inflate(R.layout.r_videos, parent, false);
        viewHolder = new ViewHolder(inflatedView);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so RecyclerView reuses a holder
        // only for the position it was first made for.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Glide.with(activity).load(videos.get(position).getUri()).into(holder.thumbnail);
        if (videos.get(position).getUri() != null && !videos.get(position).getUri().equals("")) {
            Glide.with(activity).load(videos.get(position).getUri()).into(holder.thumbnail);
        } else {
            // When the item has no uri, a micro thumbnail is decoded from the file itself.
            holder.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(new File(videos.get(position).getPath()).getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND));
        }

        holder.thumbnail.setBackground(AppUtility.getCellBackground(activity, position));

        // A null or empty duration, which loadVideos sets for files not ending in .mp4, hides the
        // footer.
        if (videos.get(position).getDuration() != null && !videos.get(position).getDuration().isEmpty()) {
            holder.footer.setVisibility(View.VISIBLE);
            holder.durationText.setText(videos.get(position).getDuration());
        } else {
            holder.footer.setVisibility(View.GONE);
        }

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnNextActivityClick(position);
            }
        });
        // The position is captured now; after a delete, notifyDataSetChanged rebinds the rows so
        // each listener gets its new index.
        holder.deleteButton.setOnClickListener(new DeleteClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        // A null list, which loadVideos returns when the folder cannot be listed, shows zero rows.
        return videos == null ? 0 : videos.size();
    }

    public void btnNextActivityClick(int position) {
        openVideo(position);
    }

    private void openVideo(int position) {
        // Taken from the list as it is now, so the index still matches after a delete.
        videoPaths.clear();
        for (MediaItem video : videos) {
            videoPaths.add(video.getPath());
        }
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putStringArrayListExtra("video_path", videoPaths);
        // The index is sent as a String, so the player has to parse it; for example, the third
        // cell sends "2".
        intent.putExtra("position", String.valueOf(position));
        activity.startActivity(intent);
    }


    /**
     * Holds the four views of r_videos, looked up once for each inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail, deleteButton;
        private FrameLayout footer;
        private TextView durationText;


        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_video_thumb);
            footer = itemView.findViewById(R.id.frm_footer);
            durationText = itemView.findViewById(R.id.txt_time);
            deleteButton = itemView.findViewById(R.id.img_delete);
        }
    }
}
