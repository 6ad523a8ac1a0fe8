/*
 * Turns parallel arrays of labels and icon resource IDs into menu rows. The row count comes from
 * the icon array alone, and each row is a new RelativeLayout filled by inflating the row layout.
 * getItem and getItemId return no data.
 */
package com.quatezo.wmfp.portal.engine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatezo.wmfp.portal.R;

public class MenuListAdapter extends BaseAdapter {
    private Context context;
    private String[] itemStr;
    private int[] itemIconRes;
    public MenuListAdapter(Context c, String[] strArr, int[] imgArr) {
        itemIconRes = imgArr;
        itemStr = strArr;
        context = c;
    }
    public int getCount() {
        // itemStr must be at least as long as itemIconRes, or getView fails with an index error
        // for the extra positions.
        return itemIconRes == null ? 0 : itemIconRes.length;
    }
    public Object getItem(int arg0) {
        return null;
    }
    public long getItemId(int arg0) {
        return 0;
    }
    public View getView(int position, View arg1, ViewGroup arg2) {
        //--- 1,创建一个RelativeLayout作为Item view

        RelativeLayout rl = new RelativeLayout(context);

        //--- 2,通过布局生成器，将布局文件inflater成View对象，传给rl
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and the recycled view argument is ignored.
        inflater.inflate(R.layout.menu_list_view_item, rl);

        //--- 3,把数据展示到Item view上
        ImageView iv = (ImageView) rl.findViewById(R.id.icon_menu_item);
        if (iv != null) { iv.setBackgroundResource(itemIconRes[position]); }
        TextView tv = (TextView) rl.findViewById(R.id.tv_menu_item);
        if (tv != null) { tv.setText(itemStr[position]); }

        return rl;
    }
}
