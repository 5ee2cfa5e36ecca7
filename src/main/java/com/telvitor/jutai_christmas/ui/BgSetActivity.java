/*
 * Shows the eight drawables bg_0 to bg_7 as grid thumbnails, marks the saved one, and opens the
 * preview screen on a tap. For each cell, getView creates a BitmapWorkerTask plus an AsyncDrawable
 * placeholder that links the view to that task, and runs the task on a two-thread pool. The task
 * waits while the screen is paused, takes the bitmap from a soft-reference cache or compresses it
 * with ViewUtil.compressImage, and caches it. Back on the main thread it sets the image only if
 * the view still points to that task. onPause sets mPauseWork; onResume and onDestroy clear it and
 * wake waiting tasks, and mExitTasksEarly stops further work after destroy.
 */
package com.telvitor.jutai_christmas.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.util.DimensUtil;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.ViewUtil;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 主页面背景图设置
 */
public class BgSetActivity extends BaseActivity implements View.OnClickListener {

    private BgImgAdapter mBgImgAdapter;
    private Bitmap mLoadingBitmap;
    /**
     * The grid position is passed as the background index, because the adapter lists bg_0 to bg_7
     * in order.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(mContext, BgPreviewActivity.class);
            intent.putExtra(BgPreviewActivity.EXTRA_BG_INDEX, position);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg_set);
        mBgImgAdapter = new BgImgAdapter();
        GridView grid = findViewById(R.id.bg_grid);
        grid.setAdapter(mBgImgAdapter);
        grid.setOnItemClickListener(mOnItemClickListener);

        ViewUtil.clickEffectByAlpha(this, findViewById(R.id.tv_return));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 唤醒暂停期间等待中的加载任务
        synchronized (mPauseWorkLock) {
            mPauseWork = false;
            mPauseWorkLock.notifyAll();
        }
        // The preview screen may have saved a new background, so the selection mark is refreshed
        // each time this screen returns.
        mBgImgAdapter.select(SharePreferencesUtil.getBg(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPauseWork = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the waiting tasks are woken, so they skip loading once they resume.
        mExitTasksEarly = true;
        synchronized (mPauseWorkLock) {
            mPauseWork = false;
            mPauseWorkLock.notifyAll();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_return) {
            onBackPressed();
        }
    }

    /**
     * Names the pool threads "AsyncTask #1", "AsyncTask #2" and so on, from an atomic counter.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * At most two thumbnails are decoded at once, and further tasks queue until a thread is free.
     */
    private static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, sThreadFactory);

    /**
     * 使用AsyncTask在后台将图像对应的大图加载出来
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private Object mData;
        /**
         * A weak reference keeps a queued task from holding a cell view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(Object data, ImageView imageView) {
            mData = data;
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            // mData is the value of getItem, the drawable resource id, so the cache is keyed by
            // resource id.
            int index = (int) mData;

            synchronized (mPauseWorkLock) {
                // The loop checks again after each wake-up, so a task only continues once the
                // screen is resumed, destroyed, or the task is cancelled.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            Bitmap bitmap = null;
            // Both executor threads use the cache, so each use holds the activity's lock.
            synchronized (BgSetActivity.this) {
                // The cache is skipped when the task is cancelled, when its view has been reused
                // for another task, or after destroy.
                if (mImageCache != null && !isCancelled() && getAttachedImageView() != null
                        && !mExitTasksEarly && mImageCache.get(index) != null) {
                    // The soft reference may already have been cleared, which gives null and leads
                    // to compressing the image again.
                    bitmap = mImageCache.get(index).get();
                }
            }

            // 如果没有在保存的图片中取到则进行压缩
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = ViewUtil.compressImage(getResources(), index);
            }

            // 如果压缩成功，则将图片保存起来
            if (bitmap != null) {
                // The most recently loaded bitmap becomes the placeholder for new cells and the
                // background behind the fade.
                mLoadingBitmap = bitmap;
                synchronized (BgSetActivity.this) {
                    if (mImageCache != null) mImageCache.put(index, new SoftReference<>(bitmap));
                }
            }
            return new BitmapDrawable(bitmap);
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            // Results that arrive after cancellation or destroy are dropped instead of being
            // shown.
            if (isCancelled() || mExitTasksEarly) drawable = null;
            ImageView imageView = getAttachedImageView();
            if (drawable != null && imageView != null) {
                setImageDrawable(imageView, drawable);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable drawable) {
            super.onCancelled(drawable);
            synchronized (mPauseWorkLock) {
                // Wakes the tasks waiting on the pause lock so that they check their loop
                // condition again.
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // A reused cell's placeholder points to a newer task, so the result of an older task
            // for that view is discarded.
            if (this == bitmapWorkerTask) {
                return imageView;
            }
            return null;
        }
    }

    /**
     * Duration of the fade-in, in milliseconds.
     */
    private static final int FADE_IN_TIME = 400;

    private void setImageDrawable(ImageView imageView, Drawable drawable) {
        if (mFadeInBitmap) {
            // Fades from transparent to the loaded image over FADE_IN_TIME, drawn over the last
            // loaded bitmap.
            final TransitionDrawable td =
                    new TransitionDrawable(new Drawable[]{
                            new ColorDrawable(Color.TRANSPARENT),
                            drawable
                    });
            imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), mLoadingBitmap));
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * 是否以淡入效果显示图片
     */
    private boolean mFadeInBitmap = false;
    /**
     * Holds bitmaps by resource id; soft references let the garbage collector reclaim them when
     * memory runs short.
     */
    private SparseArray<SoftReference<Bitmap>> mImageCache = new SparseArray<>();
    private boolean mPauseWork = false;
    private boolean mExitTasksEarly = false;
    private final Object mPauseWorkLock = new Object();


    /**
     * The placeholder set into each cell, so that a view can be traced back to the task loading
     * its image.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            // Gives null once the task has been garbage collected.
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * 使用ViewHolder减轻getView()负担
     */
    private class ViewHolder {
        ImageView img;
        ImageView selectState;
    }


    /**
     * Returns null for a null view or a view showing anything other than an AsyncDrawable, such as
     * an image already loaded.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * 背景图适配器
     */
    private class BgImgAdapter extends BaseAdapter {
        private int[] mImgIdArr = new int[8];
        private int mSelectedPos;

        BgImgAdapter() {
            for (int i = 0; i < mImgIdArr.length; i++) {
                // Resolves each slot by name, e.g. i = 2 gives the id of bg_2.
                mImgIdArr[i] = getResources().getIdentifier("bg_" + i, "drawable", getPackageName());
            }
            // The saved background starts out marked; select changes the mark later.
            mSelectedPos = SharePreferencesUtil.getBg(mContext);
        }

        void select(int index) {
            mSelectedPos = index;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mImgIdArr.length;
        }

        @Override
        public Integer getItem(int position) {
            return mImgIdArr[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_bg_grid, null);
                holder = new ViewHolder();
                holder.img = convertView.findViewById(R.id.item_bg_grid_img);
                holder.selectState = convertView.findViewById(R.id.iv_select_state);
                // Three cells per row fill the screen width minus 24dp; e.g. a 1080 px screen at
                // density 3 loses 72 px, giving width 336 and height (int)(336 * 1.77) = 594.
                int padding = DimensUtil.dp2Px(mContext, 24.0f);
                int width = (DimensUtil.getScreenWidth(mContext) - padding) / 3;
                holder.img.getLayoutParams().width = width;
                holder.img.getLayoutParams().height = (int) (width * 1.77f);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A new task starts on every getView, including for reused views, which detaches any
            // older task still loading for that view.
            BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(getItem(position), holder.img);
            AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), mLoadingBitmap, bitmapWorkerTask);
            holder.img.setImageDrawable(asyncDrawable);
            bitmapWorkerTask.executeOnExecutor(DUAL_THREAD_EXECUTOR);

            // Only the cell at the selected index shows the selection mark.
            holder.selectState.setVisibility(mSelectedPos == position ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
