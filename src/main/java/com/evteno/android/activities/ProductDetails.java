/*
 * Shows one catalog product, chosen by the inherited productId, with its name, currency-formatted
 * fee and HTML description. Purchase passes that product to continueWithProduct, and back closes
 * the screen. If no catalog product matches the id, a toast asks the user to select one and the
 * activity finishes.
 */
package com.evteno.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.evteno.android.SubscriptionClient;
import com.evteno.android.b.TrackingLoader;
import com.evteno.android.c.AppUtils;
import com.evteno.android.model.Product;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.text.NumberFormat;

/**
 * Handle the product details screen. 
 */
public class ProductDetails extends CommonActivity {
	
	private final String TAG = ProductDetails.class.getName();
	private Product product;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_product_details);
		setHeaderTitle(R.string.pp_product_details);
		
		
		if (productId != null) {
			// The loop does not break, so if several products share the id, ignoring case, the
			// last match wins.
			for (Product p : getCatalog().getProducts()) {
				if (productId.equalsIgnoreCase(p.getId())) {
					this.product = p;
				}
			}
		}
		
		// A null productId or no match ends up here; finish is queued, and the setup below is
		// skipped by the else branch.
		if (product == null) {
			AppUtils.showToastResource(this, R.string.pp_please_select);
			finish();
		} else {
			
			TextView productName = (TextView) findViewById(R.id.pp_product_summary);
			// The currency instance uses the default locale; for example, a fee of 9.99 in a US
			// locale displays as "$9.99".
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			productName.setText(product.getName() + "   " + formatter.format(product.getFee()));
			
			TextView productDescription = (TextView) findViewById(R.id.pp_product_details);
			productDescription.setText(VerveUtils.fromHtml(product.getDescription()));
			
			// hitting back
			findViewById(R.id.pp_back).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// hitting purchase
			findViewById(R.id.pp_purchase).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					continueWithProduct(product);
				}
			});

			// install the tracking
			try {

				WebView webView = (WebView) findViewById(R.id.trackingWebView);
				
				VerveUtils.handleLollipopWebViewChanges(webView);
				
				if (webView != null) {
					TrackingLoader loader = new TrackingLoader(SubscriptionClient.getInstance(), getString(R.string.trackingBaseUrl),
							webView);
					loader.setSiteId("productDetails");
					loader.setAppId("na");
					loader.setMeter("meter");
					// Tracking reports the inherited selected product, not necessarily the product
					// shown on this screen.
					if (getSelectedProduct() != null) {
						loader.setProductIdFromString(getSelectedProduct().getId());
					}
					
					loader.track();
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception while injecting tracking", e);
			}
		}

	}
}
