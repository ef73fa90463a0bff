/*
 * Plan selection screen. It lists the catalog's products, each with a name, a currency-formatted
 * fee and a radio button, and loads the list in the background first when the client has none. The
 * chosen row is kept in selectedPosition. Next passes that product to continueWithProduct, and
 * each row's link opens ProductDetails for its product. Both are started for a result, so the
 * shared finish code can close this screen. A productList page view is also sent to a tracking web
 * view.
 */
package com.evteno.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.SubscriptionClient;
import com.evteno.android.b.TrackingLoader;
import com.evteno.android.c.AppUtils;
import com.evteno.android.model.Product;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ProductList extends CommonActivity {
	private static final String TAG = ProductList.class.getName();

	ArrayList<Product> products;
	/**
	 * -1 means nothing is selected; any other value is an index into products.
	 */
	int selectedPosition = -1;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_product_list);
		setHeaderTitle(R.string.pp_plan_options);

        /*
		 * Load the products in the background if they aren't loaded yet.
		 */
		if ( SubscriptionClient.getInstance().hasProducts() ) {
			showProducts();
		}
		else {
			// Until this task finishes, the list has no adapter and back and next have no
			// listeners, since showProducts sets both.
			ProductLoadTask task = new ProductLoadTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
        // Any failure in the tracking setup is only logged, so the product list still works.
        try {
            WebView trackingWebView = (WebView) findViewById(R.id.trackingWebView);
            VerveUtils.handleLollipopWebViewChanges(trackingWebView);

            if (trackingWebView != null){
                TrackingLoader loader = new TrackingLoader(SubscriptionClient.getInstance(),getString(R.string.trackingBaseUrl),trackingWebView );
                loader.setSiteId("productList");
                loader.setAppId("na");
                loader.setMeter("meter");
                if (getSelectedProduct() != null) {
                    loader.setProductIdFromString(getSelectedProduct().getId());
                }
                loader.track();
            }
        } catch (Exception e) {
			Log.e(TAG, "Exception while injecting tracking", e);
        }
	}

	/**
	 * Must run only after the client holds products. It takes the catalog's product list, binds
	 * the adapter, and only then wires back and next.
	 */
	private void showProducts() {
		// initialize member values
		products = getCatalog().getProducts();

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(new ProductAdapter());

		findViewById(R.id.pp_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.pp_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With nothing selected, next only shows a reminder toast.
				if ( selectedPosition < 0 ) {
					AppUtils.showToastResource(ProductList.this, R.string.pp_please_select);
				}
				else {
					Product product = products.get(selectedPosition);
					continueWithProduct(product);
				}
			}
		});
	}

    private class ProductAdapter extends ArrayAdapter<Product> {
        public ProductAdapter() {
            // The adapter uses the same products list that the activity indexes, so adapter
            // positions match selectedPosition.
            super(ProductList.this, R.layout.pp_product_list_row, products);
        }

        /* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are recycled through convertView, so the texts, the checked state and both
            // listeners are set on every call, not only when a row is inflated.
            if ( row == null ) {
                row = getLayoutInflater().inflate(R.layout.pp_product_list_row, null);
            }

            final Product product = products.get(position);

            TextView productName = (TextView) row.findViewById(R.id.pp_product_name);
            productName.setText(VerveUtils.fromHtml(product.getName()));

            TextView productPrice = (TextView) row.findViewById(R.id.pp_product_price);
            // Formats the fee as currency in the default locale; for example, a fee of 9.99 shows
            // as $9.99 in a US locale.
            productPrice.setText(NumberFormat.getCurrencyInstance().format(product.getFee()));

            RadioButton button = (RadioButton) row.findViewById(R.id.pp_product_button);
            // Checked state comes from selectedPosition, so a recycled row never keeps a stale
            // check.
            button.setChecked(position == selectedPosition);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectProduct(position);
                }
            });

            row.findViewById(R.id.pp_product_link).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(ProductList.this, ProductDetails.class);
                    i.putExtra(EXTRA_CONTENT_ID, contentId);
                    i.putExtra(EXTRA_PRODUCT_ID, product.getId());
                    startActivityForResult(i, 0);
                }
            });

            return row;
        }
    }

	/**
	 * Unchecks the old row only if it is on screen. ListView children are the visible rows, so the
	 * child index is the position minus the first visible position; for example, selected 5 with 3
	 * first visible gives child 2. A row that is off screen gives null and takes its state from
	 * getView when it is shown again.
	 */
	private void selectProduct(int position) {
		ListView listView = (ListView) findViewById(android.R.id.list);
		if ( selectedPosition >= 0 ) {
			View previous = listView.getChildAt(selectedPosition - listView.getFirstVisiblePosition());
			if ( previous != null ) {
				((RadioButton) previous.findViewById(R.id.pp_product_button)).setChecked(false);
			}
		}
		selectedPosition = position;
	}

	public class ProductLoadTask extends AsyncTask<String, Integer, String> {
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(String... params) {
			return fetchProducts(params);
		}

		protected String fetchProducts(String... params) {
			// The result is null on success, as onProductsLoaded reads it, and otherwise an error
			// message.
			return SubscriptionClient.getInstance().loadProductList();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String response) {
			onProductsLoaded(response);
		}

		protected void onProductsLoaded(String response) {
			hideProgress();

			// Success shows the loaded list; an error is toasted and the screen stays empty.
			if ( response == null ) {
				showProducts();
			}
			else {
				AppUtils.showToastOnUiThread(ProductList.this, response, Toast.LENGTH_LONG);
			}
		}
	}
}
