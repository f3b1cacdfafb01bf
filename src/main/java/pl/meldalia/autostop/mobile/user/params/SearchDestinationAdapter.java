/*
 * Binds rows of a destination search cursor to list item views: bindView reads the comma separated
 * address in column 1, and showPlace splits it into a name line and an address line. A separate
 * helper, showPlaceDetail, looks up a place by id on an AsyncTask. On the UI thread it then fills
 * the name and formatted address and starts an icon download, whose callback sets the image view.
 */
package pl.meldalia.autostop.mobile.user.params;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import pl.meldalia.autostop.mobile.R;
import pl.meldalia.autostop.mobile.place.PlaceDetail;
import pl.meldalia.autostop.mobile.utils.BitmapUtils;
import pl.meldalia.autostop.mobile.utils.PlaceUtils;

public class SearchDestinationAdapter extends SimpleCursorAdapter {

    private static final String LOG_TAG = SearchDestinationAdapter.class.getName();

    public SearchDestinationAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 1 is read by fixed index, once for the log and once for display, so the cursor's
        // projection has to keep the address at position 1.
        Log.d(LOG_TAG, "bindView::PlaceId::" + cursor.getString(1));
        // cursor.getString(1) holds a comma separated address: "<name>, <city>, <country>"
        showPlace(view, cursor.getString(1));
    }

    private void showPlace(View view, String address) {
        TextView tvDesAddr = (TextView) view.findViewById(R.id.tvDestinationAddress);
        TextView tvDesName = (TextView) view.findViewById(R.id.tvDestinationName);
        String[] arr = address.split(",");

        // An address with no comma splits into a one element array, so neither text view is
        // changed and a recycled row keeps the text it showed before.
        if (arr.length > 1) {
            if (tvDesAddr != null && arr[0] != null) {
                tvDesName.setText(arr[0]);
            }
            if (tvDesAddr != null) {
                // Only the first ", " separator is removed: for "Rynek, Kraków, Polska" arr[0] is
                // "Rynek" and the address line becomes "Kraków, Polska", while for "Rynek,Kraków"
                // the prefix test fails and the whole string is shown.
                String remainingAddress = address.startsWith(arr[0] + ", ") ? address.substring(arr[0].length() + 2) : address;
                tvDesAddr.setText(remainingAddress);
            }
        }

    }

    private void showPlaceDetail(View view, String placeid) {
        final ImageView imvDesAddr = (ImageView) view.findViewById(R.id.imvDestinationAddress);
        final TextView tvDesAddr = (TextView) view.findViewById(R.id.tvDestinationAddress);
        final TextView tvDesName = (TextView) view.findViewById(R.id.tvDestinationName);


        new AsyncTask<String, Void, PlaceDetail>() {
            @Override
            protected PlaceDetail doInBackground(String... params) {
                // Runs off the main thread; the result reaches onPostExecute on the UI thread,
                // where the views may be changed.
                return PlaceUtils.placeDetailSearch(params[0]);
            }

            @Override
            protected void onPostExecute(PlaceDetail resultList) {
                Log.d(LOG_TAG, "devtest::showPlaceDetail::onPostExecute");
                if (resultList != null) {
                    if (tvDesAddr != null && resultList.getName() != null) {
                        tvDesName.setText(resultList.getName());
                    }

                    if (tvDesAddr != null && resultList.getFormattedAddress() != null) {
                        tvDesAddr.setText(resultList.getFormattedAddress());
                    }


                    BitmapUtils.downloadImageTask(resultList.getIcon(), new BitmapUtils.DownloadImageCallBack() {
                                @Override
                                public void callBack(Bitmap icon) {
                                    if (imvDesAddr != null) {
                                        imvDesAddr.setImageBitmap(icon);
                                    }
                                }
                            }
                    );

                } else {
                    Log.e(LOG_TAG, "bindView::SearchPlaceDetailResult::NULL");
                }

                super.onPostExecute(resultList);
            }
        }.

                execute(placeid);
    }

}
