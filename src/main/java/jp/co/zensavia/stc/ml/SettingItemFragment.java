/*
 * Shows the items in SettingContent.ITEMS as a popup list over the main screen: each row has a
 * label and a value, and items with hasLock also show a lock icon. onCreateView builds the list
 * with no listener and records the container height. onResume then attaches the listener from
 * mProxy.getSettingListAdapter(), so taps do nothing until the fragment has resumed. After an
 * edit, updateToRecyclerView writes the new value into SettingContent and redraws only that row.
 * The back button pops this popup through MainActivity.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

//************************************************************************************
/**
 * 設定項目一覧画面
 */
//************************************************************************************
public class SettingItemFragment extends FragmentBase implements PopupFragmentImp {
    /**
     * Height of the container when the view was created, used as the slide distance in
     * onCreateAnimator.
     */
    private int containerHeight;
    /**
     * Null until onCreateView runs; onResume and updateToRecyclerView both use it, so neither may
     * run before the view exists.
     */
    private SettingItemRecyclerViewAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settingitem_list, container, false);

        // Consumes every touch so that taps do not reach the main screen beneath.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter is given SettingContent.ITEMS itself; onResume sets the listener.
        mAdapter = new SettingItemRecyclerViewAdapter(SettingContent.ITEMS, null);
        recyclerView.setAdapter(mAdapter);

        // 戻る
        Button back = (Button)view.findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().popPopupFragment();
            }
        });

        // container must be non-null here; if it has not been laid out yet, getHeight gives 0 and
        // the slides have no distance.
        containerHeight = container.getHeight();
        return view;
    }

    /**
     * アニメーション
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Vertical slide, as the other screens opened from the main screen.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            return enter ? ObjectAnimator.ofFloat(getView(), "y", containerHeight, 0)
                    : ObjectAnimator.ofFloat(getView(), "y", 0, -containerHeight);
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            return enter ? ObjectAnimator.ofFloat(getView(), "y", -containerHeight, 0)
                    : ObjectAnimator.ofFloat(getView(), "y", 0, containerHeight);
        // When a screen opens, the entering view moves from y = containerHeight to 0 and the
        // leaving view from 0 to -containerHeight; closing reverses both. For example, with a 1000
        // px container the view that is closing moves from 0 to 1000. Any other transit value gets
        // the default animator.
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        // The listener is attached on every resume, after super.onResume().
        super.onResume();
        // Taps open the editor that SettingListAdapter picks for the item.
        mAdapter.setListener(mProxy.getSettingListAdapter());
    }

    @Override
    public void updateData() {
    }

    //************************************************************************************
    /**
     * リスト項目選択時リスナー
     */
    //************************************************************************************
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the tapped setting; the implementation in use comes from
         * mProxy.getSettingListAdapter().
         */
        void onListFragmentInteraction(SettingContent.SettingItem item);
    }

    //************************************************************************************
    /**
     * 値表示更新
     * @param idx       更新位置
     * @param param     更新値
     */
    //************************************************************************************
    public void updateToRecyclerView(int idx, String param) {
        // idx serves as both the SettingContent index and the adapter position; the two agree
        // because the adapter was given SettingContent.ITEMS itself.
        SettingContent.SettingItem item = SettingContent.getItem(idx);
        item.value = param;
        SettingContent.setItem(idx, item);
        // The item is passed as the change payload, but this adapter only overrides the
        // two-argument onBindViewHolder, so the whole row is bound again.
        mAdapter.notifyItemChanged(idx, item);
    }

    //************************************************************************************
    /**
     * 設定項目リスト用アダプタ: 項目名と値、hasLock の項目にはロックを表示
     */
    //************************************************************************************
    public static class SettingItemRecyclerViewAdapter extends RecyclerView.Adapter<SettingItemRecyclerViewAdapter.ViewHolder> {
        /**
         * When this fragment builds the adapter, this is SettingContent.ITEMS itself, so edits to
         * that list show up on the next bind.
         */
        private final List<SettingContent.SettingItem> mValues;
        /**
         * Not final so onResume can supply the listener after the adapter was built with null.
         */
        private OnListFragmentInteractionListener mListener;

        public SettingItemRecyclerViewAdapter(List<SettingContent.SettingItem> items, OnListFragmentInteractionListener listener) {
            mValues = items;
            mListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_settingitem, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mItem = mValues.get(position);
            holder.mLabelView.setText(mValues.get(position).content);
            holder.mValueView.setText(mValues.get(position).value);
            // GONE rather than INVISIBLE, so rows without a lock take up no space for the icon.
            holder.mLockView.setVisibility(mValues.get(position).hasLock ? View.VISIBLE : View.GONE);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps made before onResume has set the listener are dropped.
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });
        }

        public void setListener(OnListFragmentInteractionListener listener) {
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mLabelView;
            public final TextView mValueView;
            public final ImageView mLockView;
            public SettingContent.SettingItem mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mLabelView = (TextView)view.findViewById(R.id.txt_setting_label);
                mValueView = (TextView)view.findViewById(R.id.txt_setting_value);
                mLockView = (ImageView)view.findViewById(R.id.img_lock);
            }
        }
    }
}
