/*
 * Shows the stored examination records as a swipeable list in a popup beside an image and video
 * area. From that list the user can view, share, export or delete each record, export or clear all
 * records, and pick up to four image records of one patient for a report. Records come from
 * PaintInfoDao into paintInfos in reversed order, and the adapter, the row handlers and the delete
 * dialog all read and change that list by position. Stored media files end in ".a" (image) or ".b"
 * (video), and AppHelper.transformFile turns them into ".jpg" or ".mp4" copies in decrypt mode
 * before they are shown, shared or exported. selectedCount and selectedPatientId describe the
 * current selection, and the row handler, delete dialog and report button must keep them in step
 * with the records' selected flags.
 */
package com.mimero.pvus_android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.list.ListItemAdapter;
import com.mimero.pvus_android.list.SwipeListView;
import com.mimero.pvus_android.matrix_view.MatrixView;
import com.mimero.pvus_android.sql.DBPaintInfo;

import viewholder.ListItemViewHolder;
import dao.PaintInfoDao;
import media.ImageRenderer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 管理检查结果的检查信息与图像数据
 */
public class DataActivity extends AppCompatActivity implements View.OnClickListener {

    public ImageButton backButton;
    public ImageButton showButton;
    public TextView titleView;

    /**
     * Only one of imageView and videoView is left visible after a view action: the image branch
     * hides the video and the video branch hides the image.
     */
    public MatrixView imageView;
    public VideoView videoView;

    /**
     * Replaced by a fresh popup on every showListPopup call, and set to null when a report is
     * opened.
     */
    public PopupWindow listPopup;
    public View popupContentView;

    /**
     * List positions in this list are the positions every adapter callback and the delete dialog
     * use, so any insert or removal must be followed by notifyDataSetChanged.
     */
    public List<DBPaintInfo> paintInfos;
    public ListItemAdapter<DBPaintInfo> adapter;
    /**
     * Four row tints, picked by position % 4 in getView.
     */
    public int rowColor0 = Color.argb(20,0,0,255);
    public int rowColor1 = Color.argb(33,0,0,255);
    public int rowColor2 = Color.argb(26,0,255,0);
    public int rowColor3 = Color.argb(50,0,255,0);
    public boolean selectable = true;
    /**
     * Counts records whose selected flag is true. Kept between 0 and 4 by the select-icon handler.
     */
    public int selectedCount = 0;
    /**
     * Holds the patientName of the first record selected. It is null whenever selectedCount is 0.
     */
    public String selectedPatientId = null;

    /**
     * Decrypted copy of the record currently on screen. It is deleted before the next view action
     * replaces it, so at most one such copy is tracked.
     */
    public File viewFile;
    /**
     * Decrypted copy handed to the share flow. onActivityResult deletes it.
     */
    public File shareFile;

    /**
     * Created on the thread that builds the activity and used only to delay showListPopup from
     * onResume.
     */
    public Handler handler = new Handler();

    /**
     * Wires the back and show buttons, links the media controller to videoView, loads the records
     * and builds the adapter with its row rendering, selection and per-row button handling.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
        backButton = (ImageButton) findViewById(R.id.data_back);
        backButton.setOnClickListener(this);
        findViewById(R.id.data_back_tx).setOnClickListener(this);

        showButton = (ImageButton) findViewById(R.id.btn_data_show);
        showButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.data_title);

        imageView = (MatrixView) findViewById(R.id.data_show_image);
        imageView.initMatrix();

        videoView = (VideoView) findViewById(R.id.data_show_video);
        // The controller and videoView are linked in both directions, so the controller's play and
        // seek controls act on this videoView.
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        mediaController.setMediaPlayer(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
            }
        });

        paintInfos = new ArrayList<>();
        paintInfos.addAll(PaintInfoDao.getInstance(this).queryAll());
        // Reverses the order queryAll returned, so the last record it returned is row 0.
        Collections.reverse(paintInfos);
        // getView reuses recycled rows through the ListItemViewHolder stored in the view tag, and
        // rebinds every field on each call so a recycled row shows no stale data.
        adapter = new ListItemAdapter<DBPaintInfo>(this,paintInfos) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ListItemViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ListItemViewHolder();
                    convertView = View.inflate(DataActivity.this, R.layout.db_list_item, null);
                    viewHolder.idText = (TextView)convertView.findViewById(R.id.db_item_id);
                    viewHolder.nameText = (TextView)convertView.findViewById(R.id.db_item_name);
                    viewHolder.ageText = (TextView)convertView.findViewById(R.id.db_item_age);
                    viewHolder.sexText = (TextView)convertView.findViewById(R.id.db_item_sex);
                    viewHolder.timeText = (TextView)convertView.findViewById(R.id.db_item_time);
                    viewHolder.thumbnailImage = (ImageView)convertView.findViewById(R.id.db_item_image);
                    viewHolder.videoIcon = (ImageView)convertView.findViewById(R.id.db_item_ic_video);
                    viewHolder.selectIcon = (ImageView)convertView.findViewById(R.id.db_item_select);
                    convertView.setTag(viewHolder);
                }else{
                    viewHolder = (ListItemViewHolder) convertView.getTag();
                }
                // The tint repeats every four rows. For example, position 6 gives 6 % 4 = 2 and so
                // rowColor2.
                switch (position % 4){
                case 0:
                    convertView.setBackgroundColor(rowColor0);
                    break;
                case 1:
                    convertView.setBackgroundColor(rowColor1);
                    break;
                case 2:
                    convertView.setBackgroundColor(rowColor2);
                    break;
                case 3:
                    convertView.setBackgroundColor(rowColor3);
                    break;
                }
                setupRow(convertView,position);
                setupSwipe(convertView);
                //安装更多功能按钮
                addLabel(convertView,buildLabelView(getResources().getString(R.string.view),
                        Color.parseColor("#007CDF"),R.id.tv_view));//查看图像
                addLabel(convertView,buildLabelView(getResources().getString(R.string.share),
                        Color.parseColor("#0A6FD2"),R.id.tv_share));//分享
                addLabel(convertView,buildLabelView(getResources().getString(R.string.export),
                        Color.parseColor("#1464DC"),R.id.tv_export));//导出
                addLabel(convertView,buildLabelView(getResources().getString(R.string.delete),
                        Color.parseColor("#FD3C30"),R.id.tv_delete));//删除
                //填充列表文本
                String patientId = paintInfos.get(position).patientId;
                // An empty id or name is shown as "--". Both fields must be non-null, since
                // isEmpty is called on them.
                patientId = patientId.isEmpty() ? "--" : patientId;
                String patientName = paintInfos.get(position).patientName;
                patientName = patientName.isEmpty() ? "--" : patientName;
                String age = paintInfos.get(position).age + "";
                // An age of 0 or below shows "--". For example, age 7 shows "7" and age 0 shows
                // "--".
                age = paintInfos.get(position).age > 0 ? age : "--";
                viewHolder.idText.setText(patientId);
                viewHolder.nameText.setText(patientName);
                viewHolder.ageText.setText(age);
                String sex = "";
                // Sex codes 1, 0, 2 and 3 map to four strings. Any other code leaves the field
                // blank.
                if(paintInfos.get(position).sex==1){
                    sex = getResources().getString(R.string.Male);
                }else if(paintInfos.get(position).sex==0){
                    sex = getResources().getString(R.string.Female);
                }else if(paintInfos.get(position).sex==2){
                    sex = getResources().getString(R.string.mc);
                }else if(paintInfos.get(position).sex==3){
                    sex = getResources().getString(R.string.fs);
                }
                viewHolder.sexText.setText(sex);
                String pattern = "yyyy-MM-dd";
                // Only the day is shown, formatted in the device's default locale and time zone.
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // createTime must hold a decimal count of epoch milliseconds, because Long.parseLong
                // throws NumberFormatException otherwise.
                long timeMillis = Long.parseLong(paintInfos.get(position).createTime);
                String time = format.format(timeMillis);
                viewHolder.timeText.setText(time);
                //解码缩略图
                Bitmap bitmap = AppHelper.decodeBase64Bitmap(paintInfos.get(position).thumbnail);
                viewHolder.thumbnailImage.setImageBitmap(bitmap);
                String filePath = paintInfos.get(position).filePath;
                // The ".b" suffix alone decides whether the row is marked as a video.
                if(filePath.endsWith(".b")){
                    //视频
                    viewHolder.videoIcon.setVisibility(View.VISIBLE);
                }else{
                    //图像
                    viewHolder.videoIcon.setVisibility(View.GONE);
                }
                // The icon is set from the record's flag on every bind, so a recycled row shows
                // the selection of its current record.
                if(paintInfos.get(position).selected){
                    viewHolder.selectIcon.setBackgroundResource(R.drawable.ic_select);
                }else{
                    viewHolder.selectIcon.setBackgroundResource(R.drawable.shape_circle);
                }
                // Only ".a" image records can be selected, which is why the report path converts
                // only the ".a" suffix.
                if(selectable && filePath.endsWith(".a")){
                    viewHolder.selectIcon.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.selectIcon.setVisibility(View.INVISIBLE);
                }
                // Toggles the record's selection, and enforces the four-record cap and the
                // same-patient rule before anything changes.
                viewHolder.selectIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // b is the state the record would move to.
                        boolean b = !paintInfos.get(position).selected;
                        if(b){
                            // With four records already selected, a fifth pick shows a toast and
                            // returns, leaving the flag and the count unchanged.
                            if(selectedCount<4){
                                // A pick is allowed when nothing is selected yet, or when its
                                // patientName equals the one stored. For example, after picking a
                                // record of "A", a record of "B" is refused.
                                if(selectedPatientId==null || selectedPatientId.equals(paintInfos.get(position).patientName)){
                                    selectedCount++;
                                }else{
                                    Toast.makeText(DataActivity.this, getResources().getString(R.string.select_same_patient), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The first accepted pick fixes the patient that later picks must
                                // match.
                                if(selectedCount==1){
                                    selectedPatientId = paintInfos.get(position).patientName;
                                }
                                viewHolder.selectIcon.setBackgroundResource(R.drawable.ic_select);
                            }else{
                                Toast.makeText(DataActivity.this, getResources().getString(R.string.select_up_4), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }else{
                            // Deselecting lowers the count. Dropping to 0 clears the stored
                            // patient, so the next pick may be any patient.
                            selectedCount--;
                            if(selectedCount==0){
                                selectedPatientId = null;
                            }
                            viewHolder.selectIcon.setBackgroundResource(R.drawable.shape_circle);
                        }
                        // The flag is written only after the checks, because both refusal branches
                        // return before this line.
                        paintInfos.get(position).selected = b;
                    }
                });
                return convertView;
            }
        };
        adapter.setOnItemClickListener(new ListItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {

            }
        });
        // Tells the four row labels apart by the view ids that buildLabelView assigned.
        adapter.setOnItemButtonClickListener(new ListItemAdapter.ItemButtonClickListener() {
            @Override
            public void onItemButtonClick(final int position, View v) {

                int id = v.getId();
                if(id==R.id.tv_view){
                    //查看图像
                    String filePath = paintInfos.get(position).filePath;
                    // In the video branch the decrypted ".mp4" is written next to the stored file.
                    // For example, "/d/x.b" becomes "/d/x.mp4".
                    boolean longVideo = filePath.endsWith(".b");//是否是视频
                    if(longVideo){
                        // The previous decrypted copy is deleted first, so switching records does
                        // not leave the old copy tracked.
                        if(viewFile!=null)viewFile.delete();
                        String path = filePath;
                        if(path.endsWith(".b")){
                            // The path is cut at the first ".b" it contains, so the swap assumes
                            // ".b" appears only as the suffix.
                            path = path.substring(0,path.indexOf(".b"));
                            path = path + ".mp4";
                        }
                        viewFile = new File(path);
                        AppHelper.transformFile(new File(filePath),viewFile,AppHelper.MODE_DECRYPT);

                        imageView.setVisibility(View.INVISIBLE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setVideoPath(viewFile.getPath());
                        videoView.start();
                    }else if(filePath.endsWith(".a")){
                        if(viewFile!=null)viewFile.delete();
                        String path = filePath;
                        if(path.endsWith(".a")){
                            // Same swap for images, for example "/d/x.a" becomes "/d/x.jpg". The
                            // bitmap is then decoded from that decrypted copy.
                            path = path.substring(0,path.indexOf(".a"));
                            path = path + ".jpg";
                        }
                        viewFile = new File(path);
                        AppHelper.transformFile(new File(filePath),viewFile,AppHelper.MODE_DECRYPT);

                        videoView.setVisibility(View.INVISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        Bitmap bitmap = BitmapFactory.decodeFile(viewFile.getPath());
                        imageView.setImageBitmap(bitmap);
                    }
                }else if(id==R.id.tv_share){
                    //分享
                    String filePath = paintInfos.get(position).filePath;
                    // The share copy goes into the app's external files directory under the
                    // source's last path segment. For example, "/d/e/x.a" gives "x.jpg".
                    File dir = getExternalFilesDir(null);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
                    if(fileName.endsWith(".a")){
                        fileName = fileName.substring(0,fileName.indexOf(".a"));
                        fileName = fileName + ".jpg";
                    }
                    if(fileName.endsWith(".b")){
                        //视频
                        fileName = fileName.substring(0,fileName.indexOf(".b"));
                        fileName = fileName + ".mp4";
                    }
                    shareFile = new File(dir,fileName);
                    AppHelper.transformFile(new File(filePath),shareFile,AppHelper.MODE_DECRYPT);
                    // shareFile stays on disk until onActivityResult receives request code 10001
                    // and deletes it.
                    AppHelper.shareFile(DataActivity.this,shareFile.getPath());
                }else if(id==R.id.tv_export){
                    //导出
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //解密，保存到系统相册
                            String filePath = paintInfos.get(position).filePath;

                            // Export runs on a worker thread and writes into a "Dcm" folder under
                            // the app's external files directory.
                            File des = new File(getExternalFilesDir(null),"Dcm");
                            if(!des.exists()){
                                des.mkdirs();
                            }

                            // absPath is everything after the first "Pictures" in filePath, and
                            // relPath then drops two more characters. filePath is expected to
                            // contain Environment.DIRECTORY_PICTURES for this cut to land where
                            // intended.
                            String absPath = filePath.substring(filePath.indexOf(Environment.DIRECTORY_PICTURES)+Environment.DIRECTORY_PICTURES.length());
                            String relPath = absPath.substring(2);
                            // After this branch relPath ends in ".jpg", so the ".b" check below
                            // cannot also match the same record.
                            if(relPath.endsWith(".a")){
                                relPath = relPath.substring(0,relPath.indexOf(".a"));
                                relPath = relPath + ".jpg";
                                File desFile = new File(des,relPath);
                                AppHelper.transformFile(new File(filePath),desFile,AppHelper.MODE_DECRYPT);
                                ImageRenderer.saveImageToGallery(DataActivity.this,desFile.getPath(),desFile.getName());
                            }
                            if(relPath.endsWith(".b")){
                                relPath = relPath.substring(0,relPath.indexOf(".b"));
                                relPath = relPath + ".mp4";
                                File desFile = new File(des,relPath);
                                AppHelper.transformFile(new File(filePath),desFile,AppHelper.MODE_DECRYPT);
                                ImageRenderer.saveVideoToGallery(DataActivity.this,desFile.getPath(),desFile.getName());
                            }

                            //把整个.dcm复制一份到手机上，并且扫描生成媒体文件，外部可以看见
                            if(filePath.endsWith(".a")|| filePath.endsWith(".b")){
                                // This repeats the relPath cut and replaces the final two
                                // characters (".a" or ".b") with ".dcm". For example, a relPath of
                                // "q/x.a" gives "q/x.dcm".
                                String p = filePath.substring(filePath.indexOf(Environment.DIRECTORY_PICTURES)+Environment.DIRECTORY_PICTURES.length());
                                p = p.substring(2);
                                p = p.substring(0,p.length()-2);//去掉末尾.a或者.b
                                p = p + ".dcm";
                                File desFile = new File(des,p);
                                // The source ".dcm" is taken to sit beside the ".a" or ".b" file
                                // under the same base name, and it is copied as is rather than
                                // decrypted.
                                filePath = filePath.substring(0,filePath.length()-2) + ".dcm";
                                AppHelper.transformFile(new File(filePath),desFile,AppHelper.MODE_COPY);

                                // 最后通知系统图库刷新文件
                                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                // The media scanner broadcast uses a file URI so the copied ".dcm"
                                // is indexed and visible to other apps.
                                Uri contentUri = Uri.parse("file://" + desFile);
                                mediaScannerIntent.setData(contentUri);
                                sendBroadcast(mediaScannerIntent);
                            }
                        }
                    }).start();
                    // The toast appears as soon as the thread starts, before the export work has
                    // run.
                    Toast.makeText(DataActivity.this, getResources().getString(R.string.success_complete), Toast.LENGTH_SHORT).show();
                }
                // This is a separate if rather than an else-if. Since the ids differ, only one
                // branch matches a given label.
                if(id==R.id.tv_delete){
                    //删除
                    showClearConfirmDialog(position,0);
                }
            }
        });
    }

    /**
     * Makes one swipe label. Its width is 80 dp (80 times MyApplication.getDipUnitPx) and its
     * height matches the row. The 30-pixel padding is in raw pixels. The id set here is what
     * onItemButtonClick compares against.
     */
    public final View buildLabelView(String label,int color,int viewID){
        float w = MyApplication.getDipUnitPx();
        TextView textView = new TextView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (80*w),ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params);
        textView.setPadding(30,0,30,0);
        textView.setText(label);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setBackgroundColor(color);
        textView.setId(viewID);
        return textView;
    }

    /**
     * With mode 0 it deletes the record at position. With mode 1 it deletes every record and
     * ignores position, which is why onClick passes -1.
     */
    public final void showClearConfirmDialog(final int position,final int mode){
        //mode==0，删除一条数据，mode==1，删除全部数据
        View view = View.inflate(this, R.layout.db_clear_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final Dialog dialog = builder.create();
        // The dialog is made non-cancelable and sized only after show(). Its width is 250 dp and
        // its height wraps its content.
        dialog.show();
        dialog.setCancelable(false);//点击对话框外不自动消失
        float w = MyApplication.getDipUnitPx();
        dialog.getWindow().setLayout((int) (250*w), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView deleteLabel = (TextView) view.findViewById(R.id.db_delete_label);
        // With mode 0 the label keeps the text from the layout.
        if(mode==1){
            deleteLabel.setText(getResources().getString(R.string.sure_clear_data));
        }

        TextView cancelButton = (TextView) view.findViewById(R.id.db_delete_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView sureButton = (TextView) view.findViewById(R.id.db_delete_sure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mended: a deleted record leaves the selection (it kept counting, so a later pick
                // of another patient was refused and a report opened with no patient).
                if(mode==1){
                    // Clearing the database and the list leaves nothing selected, so the count is
                    // reset to 0.
                    PaintInfoDao.getInstance(null).deleteAll();
                    paintInfos.clear();
                    selectedCount = 0;
                }else{
                    DBPaintInfo paintInfo = paintInfos.get(position);
                    // The count is lowered before removal so it still matches the flags of the
                    // records that remain.
                    if(paintInfo.selected) selectedCount--;
                    PaintInfoDao.getInstance(null).deleteById(paintInfo.id);
                    // Removal shifts every later row up by one position. notifyDataSetChanged
                    // rebinds the rows so their listeners capture the new positions.
                    paintInfos.remove(position);
                }
                if(selectedCount==0) selectedPatientId = null;
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a new list popup, 350 dp wide and as tall as imageView, pinned to the right edge at
     * imageView's screen top. It is focusable and reuses the same adapter each time.
     */
    public final void showListPopup(){
        // A popup still showing, from an earlier resume or tap, goes first, so only one is up.
        if(listPopup!=null){
            listPopup.dismiss();
        }
        popupContentView = View.inflate(this,R.layout.db_list_view,null);
        float w = MyApplication.getDipUnitPx();
        listPopup = new PopupWindow(popupContentView,(int) (350*w), imageView.getHeight(),true);
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        // location[1] is imageView's top on screen, so the popup's top lines up with it.
        listPopup.showAtLocation(imageView, Gravity.RIGHT|Gravity.TOP, 0,location[1]);

        SwipeListView listView = (SwipeListView)popupContentView.findViewById(R.id.db_list_view);
        listView.setAdapter(adapter);

        Button exportButton = (Button)popupContentView.findViewById(R.id.btn_db_export);
        // The popup's export, clear and report buttons all route to this activity's onClick.
        exportButton.setOnClickListener(DataActivity.this);
        Button clearButton = (Button)popupContentView.findViewById(R.id.btn_db_clear);
        clearButton.setOnClickListener(DataActivity.this);

        View reportButton = popupContentView.findViewById(R.id.btn_db_report);
        reportButton.setOnClickListener(this);
    }

    /**
     * Dispatches the activity's buttons and the popup's buttons by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.data_back || id==R.id.data_back_tx){
            finish();
        }else if(id==R.id.btn_data_show){
            showListPopup();
        }else if(id==R.id.btn_db_export){
            // Exports all records on a worker thread. The toast below shows immediately, without
            // waiting for the thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppHelper.exportPaintInfos(DataActivity.this,paintInfos);
                }
            }).start();
            Toast.makeText(DataActivity.this, getResources().getString(R.string.success_complete), Toast.LENGTH_SHORT).show();
        }else if(id==R.id.btn_db_clear){
            showClearConfirmDialog(-1,1);
        }else if(id==R.id.btn_db_report){
            // The report needs at least one selected record. Otherwise it only shows a toast.
            DBPaintInfo paintInfo = null;
            ArrayList<String> imageStrings = new ArrayList<>();
            if(selectedCount>0){
                for (DBPaintInfo pi : paintInfos) {
                    if(pi.selected){
                        //解密到外部文件目录
                        String filePath = pi.filePath;
                        File dir = getExternalFilesDir(null);
                        if(!dir.exists()){
                            dir.mkdirs();
                        }
                        // Each selected file is decrypted to a ".jpg" in the external files
                        // directory, and its path is added in list order.
                        String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
                        if(fileName.endsWith(".a")){
                            fileName = fileName.substring(0,fileName.indexOf(".a"));
                            fileName = fileName + ".jpg";
                        }
                        File cf = new File(dir,fileName);
                        AppHelper.transformFile(new File(filePath),cf,AppHelper.MODE_DECRYPT);
                        imageStrings.add(cf.getPath());
                        // The first selected record in list order supplies the patient data. Every
                        // selected record shares its patientName under the selection rule.
                        if(paintInfo==null){
                            paintInfo = pi;
                        }
                    }
                }
                // The popup is dismissed and dropped before this activity finishes and the report
                // opens.
                listPopup.dismiss();
                listPopup = null;
                Bundle data = new Bundle();
                // The record is passed as the Parcelable "patient" and the decrypted paths as
                // "images", both inside the "data" bundle extra.
                data.putParcelable("patient",paintInfo);
                data.putStringArrayList("images",imageStrings);
                Intent intent = new Intent(this, ReportActivity.class);
                intent.putExtra("data",data);
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(DataActivity.this,R.string.no_select_img, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Once a result with request code 10001 arrives, the shared copy is no longer needed and is
     * removed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==10001){
            if(shareFile!=null){
                shareFile.delete();//在分享流程之后删除这个文件
                shareFile = null;
            }
        }
    }

    /**
     * The popup's height and top offset come from imageView, so it is shown from a post delayed by
     * 50 ms rather than directly here, when imageView may not yet be laid out.
     */
    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showListPopup();
            }
        },50);
    }

    /**
     * Refills paintInfos from the database in the same reversed order as onCreate and rebinds the
     * list. selectedCount and selectedPatientId are left as they are.
     */
    public final void reloadPaintInfos(){
        paintInfos.clear();
        paintInfos.addAll(PaintInfoDao.getInstance(null).queryAll());
        Collections.reverse(paintInfos);
        adapter.notifyDataSetChanged();
    }
}
