package viewholder;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one data library row (db_list_item), kept as the row's tag. */
public class ListItemViewHolder {
    public TextView idText;
    public TextView nameText;
    public TextView ageText;
    public TextView sexText;
    public TextView timeText;
    public ImageView thumbnailImage;
    public ImageView videoIcon;
    public ImageView selectIcon;
}
