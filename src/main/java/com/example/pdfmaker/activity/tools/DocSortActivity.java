/*
 * Shows the PDF files passed in as a vertical list that the user can reorder by long-pressing a
 * row and dragging it, and then offers the merge options. Dragging is handled by an
 * ItemTouchHelper built on MyItemTouchCallback over the adapter. The same mArrayDatas list is
 * given to DocAdapter and, on Next, to the merge method menu.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.itemspace.SpaceItemDecoration;
import com.example.pdfmaker.recyclehelper.MyItemTouchCallback;
import com.example.pdfmaker.recyclehelper.OnRecyclerItemClickListener;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.PdfFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_doc_sort)

public class DocSortActivity extends BaseFragmentActivity {
    @ViewInject(R.id.tv_cancel)
    TextView tv_cancel;
    @ViewInject(R.id.tv_next)
    TextView tv_next;

    @ViewInject(R.id.pdfRecyclerView)
    RecyclerView pdfRecyclerView;

    DocAdapter mAdapterDoc;
    ArrayList<PdfFile> mArrayDatas=null;

    String mszFrom;

    /**
     * Started without a result. onBaseCreate casts the extra back to ArrayList, so the list passed
     * should be one.
     */
    public static void navThis(Context context, String from, List<PdfFile> arrayPdfFile) {
        Intent intent = new Intent(context, DocSortActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("arrayPdfFiles", (Serializable)arrayPdfFile);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        mArrayDatas = (ArrayList<PdfFile>) mIntent.getSerializableExtra("arrayPdfFiles");
        mszFrom=mIntent.getStringExtra("from");
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("MERGE_SORTFILE_DISPLAY");
        setStatusTitle(R.string.manually_sort);
        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
        pdfRecyclerView.addItemDecoration(new SpaceItemDecoration(Utility.dip2px(mCtx,8)));
        // In this docSort mode, item clicks and delete requests do nothing.
        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, "docSort", new DocAdapter.IOnItemClickedCallback() {
            @Override
            public void onItemClicked(PdfFile data) {

            }

            @Override
            public void onDelete(PdfFile data) {

            }
        });
        pdfRecyclerView.setAdapter(mAdapterDoc);

        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new MyItemTouchCallback(mAdapterDoc));
        itemTouchHelper.attachToRecyclerView(pdfRecyclerView);
        //为ItemTouchHelper拦截的RecyclerView添加OnItemTouchListener
        pdfRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(pdfRecyclerView){
            @Override
            public void onLongClick(RecyclerView.ViewHolder vh) {
                //获得ViewHolder的position
                vh.getLayoutPosition();
                mArrayDatas.size();
                // Calling startDrag on the pressed holder is what starts a reorder on long press.
                itemTouchHelper.startDrag(vh);
            }
        });

        // Cancel closes the screen without showing the merge menu.
        tv_cancel.setOnClickListener(v->{
            FirebaseUtils.logEvent("MERGE_SORTFILE_CANCEL_TAP");
            finish();
        });

        tv_next.setOnClickListener(v ->{
            FirebaseUtils.logEvent("MERGE_SORTFILE_NEXT_TAP");
            // Passes the current mArrayDatas to the merge menu anchored on the window's decor
            // view; nothing is sent back to the starting screen.
            ViewUtils.showMergeMethodMenu(mCtx, getWindow().getDecorView(),mArrayDatas);
        });
    }

    @Override
    public void initData() {

    }

}
