/*
 * Provides one factory per ad network, each building the banner binder, the interstitial binder
 * and the read-email banner view for that network. Callers choose an implementation and call
 * through the interface, so what works depends on the network: only Google builds a read-email
 * banner, only Facebook, Flurry and Google build interstitials, and the other calls throw
 * UnsupportedOperationException. The interface extends Serializable, so a chosen factory can be
 * written out and restored.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.FacebookInterstitial;
import ru.pelraro.fragments.FlurryInterstitial;
import ru.pelraro.fragments.mailbox.InterstitialCallback;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.Interstitial;

public interface AdsBinderFactory extends Serializable {

	/**
	 * callerActivity may be null; among the implementations only Facebook and PubNative pass it
	 * on.
	 */
	BaseBannerBinder createBannerBinder(Context context, @Nullable Activity callerActivity, AdvertisingBanner banner, Advertising.Location location,
										BannerCallback bannerCallback);

	InterstitialsBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial,
												  InterstitialCallback interstitialListener);

	/**
	 * Creates banner binder for the read email screen.
	 *
	 * @param context context to spawn the view from
	 * @param banner  banner data to bind view to
	 * @return view prepared to host banner data
	 */
	AdvertisingView createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner);

	class Facebook implements AdsBinderFactory {

		/**
		 * A fixed serialVersionUID keeps stored instances readable after compatible changes to the
		 * class.
		 */
		private static final long serialVersionUID = 2169036309959738412L;

		@Override
		public FacebookBannerBinder createBannerBinder(Context context, @Nullable Activity callerActivity, AdvertisingBanner banner, Advertising.Location location,
													   BannerCallback bannerCallback) {
			// Facebook's banner binder is the only one given both the caller activity and the
			// callback.
			return new FacebookBannerBinder(context, callerActivity, banner, location, bannerCallback);
		}

		@Override
		public InterstitialsBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, InterstitialCallback interstitialListener) {
			// The application context keeps the binder from holding a reference to the activity.
			return new FacebookInterstitial(activity.getApplicationContext(), interstitial, interstitialListener);
		}

		@Override
		public AdvertisingView createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
			// Facebook has no read-email banner, so every call throws.
			throw new UnsupportedOperationException();
		}
	}

	class Flurry implements AdsBinderFactory {

		private static final long serialVersionUID = 9041814566935462596L;

		@Override
		public BaseBannerBinder createBannerBinder(Context context, @Nullable Activity callerActivity, AdvertisingBanner banner, Advertising.Location location,
													 BannerCallback bannerCallback) {
			// The caller activity is dropped; the binder gets only the context, banner, location
			// and callback.
			return new FlurryBannerBinder(context, banner, location, bannerCallback);
		}

		@Override
		public InterstitialsBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, InterstitialCallback interstitialListener) {
			// Unlike Facebook and Google, Flurry receives the activity itself rather than its
			// application context.
			return new FlurryInterstitial(activity, interstitial, interstitialListener);
		}

		@Override
		public AdvertisingView createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
			throw new UnsupportedOperationException();
		}

	}

	class Google implements AdsBinderFactory {

		private static final long serialVersionUID = -5692829579597641244L;

		@Override
		public GoogleBannerBinder createBannerBinder(Context context, @Nullable Activity callerActivity, AdvertisingBanner banner, Advertising.Location location,
													 BannerCallback bannerCallback) {
			return new GoogleBannerBinder(context, banner, location, bannerCallback);
		}

		@Override
		public InterstitialsBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, InterstitialCallback interstitialListener) {
			return new GoogleInterstitial(activity.getApplicationContext(), interstitial, interstitialListener);
		}

		@Override
		public AdvertisingView createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
			// The cast requires the application object to be a MailApplication; its ads manager is
			// handed to the banner.
			MailApplication app = (MailApplication) context.getApplicationContext();
			return new GoogleBanner(context, app.getDataManager().getAdsManager(), banner);
		}

	}

	class PubNative implements AdsBinderFactory {

		private static final long serialVersionUID = -575445202243779121L;

		@Override
		public NativeBannerHolder createBannerBinder(Context context, @Nullable Activity callerActivity, AdvertisingBanner banner, Advertising.Location location,
													 BannerCallback bannerCallback) {
			// bannerCallback is not passed on, so this binder gets no callback from the factory.
			return new NativeBannerHolder(context, callerActivity, banner, location);
		}

		@Override
		public InterstitialsBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, InterstitialCallback interstitialListener) {
			// PubNative builds no interstitials; every call throws.
			throw new UnsupportedOperationException("not yet");
		}

		@Override
		public AdvertisingView createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Declares no serialVersionUID, so serialization uses one computed from the class shape, which
	 * changes whenever the class is edited.
	 */
	class MyTarget implements AdsBinderFactory {

		@Override
		public BaseBannerBinder createBannerBinder(Context context, @Nullable Activity callerActivity, AdvertisingBanner banner, Advertising.Location location, BannerCallback bannerCallback) {
			return new MyTargetNativeBanner(context, banner, location, bannerCallback);
		}

		@Override
		public InterstitialsBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, InterstitialCallback interstitialListener) {
			// MyTarget supports banners only; both other builders throw.
			throw new UnsupportedOperationException("not supported yet");
		}

		@Override
		public AdvertisingView createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
			throw new UnsupportedOperationException("not supported yet");
		}
	}
}
