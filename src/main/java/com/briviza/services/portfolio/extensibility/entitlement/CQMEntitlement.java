/*
 * Cordova plugin that gives the web page access to offers, purchases and subscription state. Every
 * supported action except restorePurchases is handed to the injected background executor, so
 * execute returns true at once and the answer arrives later through callbackContext, either as
 * JSON or as one of the numeric error codes below. getOffers reads the offers the entitlement
 * service already holds and refreshes them from the server, subject to a rate limiter, only when
 * none exist. The two limiters belong to the plugin instance and are shared by all calls made to
 * it.
 */
package com.briviza.services.portfolio.extensibility.entitlement;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementException;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.entitlement.Offer;
import com.briviza.services.portfolio.extensibility.CQMCordovaPlugin;
import com.briviza.services.portfolio.extensibility.RateLimiter;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.PurchaseOperation;
import com.briviza.services.portfolio.operation.RefreshOffersOperation;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMEntitlement extends CQMCordovaPlugin 
{
	/**
	 * Numeric error codes passed to callbackContext.error; every failure path below picks one, so
	 * the web side receives only these values and never exception text.
	 */
	private static final int UNKNOWN_ERROR = 0;
	private static final int NOT_SUPPORTED_ERROR = 1;
	private static final int INVALID_ARGUMENT_ERROR = 10;
	private static final int NETWORK_ERROR = 41;
	private static final int NETWORK_RATE_LIMIT_EXCEEDED = 42;
	private static final int ENTITY_NOT_FOUND_ERROR = 61;
	private static final int STORE_ERROR = 70;
	private static final int STORE_PAYMENT_CANCELLED_ERROR = 71;
	private static final int STORE_PRODUCT_NOT_AVAILABLE_ERROR = 72;
	private static final int PROJECT_CONFIGURATION_ERROR = 81;
	
	/**
	 * Action names compared case-sensitively with the incoming action string in execute.
	 */
	private final static String GET_OFFERS					= "getOffers";
	private final static String GET_SUBSCRIPTION_INFO		= "getSubscriptionInfo";
	private final static String PURCHASE_OFFER				= "purchaseOffer";
	private final static String RESTORE_PURCHASES			= "restorePurchases";

	/**
	 * All four fields are filled by the graph injection in initialize, so execute relies on
	 * initialize having run first.
	 */
	@Inject BackgroundExecutor      _executor;
	@Inject DatabaseUtils           _databaseUtils;
	@Inject EntitlementService      _entitlementService;
    @Inject PurchasingService       _purchasingService;
	
	/**
	 * Each limiter allows 60 calls per 60 seconds for this plugin instance; the offers limiter
	 * counts only calls that actually start a refresh.
	 */
	private RateLimiter _getOffersLimiter = new RateLimiter(60, 60);
	private RateLimiter _getSubscriptionInfoLimiter = new RateLimiter(60, 60);
	

	public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException 
	{
		boolean handled = true;

		if (GET_OFFERS.equals(action)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// A missing first argument throws JSONException, which the catch below
						// turns into UNKNOWN_ERROR.
						String collectionId = args.getString(0);
						Collection collection = _databaseUtils.getLatestCollectionByName(collectionId);
						if (collection != null) {
							
							List<Offer> offers = _entitlementService.getExistingOffers(collection);
							// Only a null list triggers a refresh; an empty list skips it and is
							// returned as an empty JSON array.
							if(offers == null)
							{
								// The limiter is consulted only here, so reading existing offers
								// never uses up the quota. Once 60 refreshes have started within
								// 60 seconds, further attempts get NETWORK_RATE_LIMIT_EXCEEDED
								// until the oldest is over 60 seconds old.
								if(!_getOffersLimiter.isLimited())
								{
									// We don't already have an offer list.  We retrieve it first.
									RefreshOffersOperation op = collection.refreshOffers();
									// Blocks this background thread until the refresh ends; an
									// interrupt surfaces as InterruptedException and becomes
									// UNKNOWN_ERROR.
									op.waitForCompletion();
									if (op.getState() == OperationState.COMPLETED) 
									{
										// The operation's result is not used directly here, so the
										// offers are read again from the entitlement service after
										// completion.
										offers = _entitlementService.getExistingOffers(collection);
										if(offers == null)
										{
											callbackContext.error(UNKNOWN_ERROR);
											DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Successful refresh but no offers?");
											return;
										}											
									} 
									else 
									{
										// A failed refresh whose cause is an IOException is
										// reported as NETWORK_ERROR; any other non-completed state
										// gives UNKNOWN_ERROR.
										if(op.getThrowable() instanceof IOException)
										{
											callbackContext.error(NETWORK_ERROR);
										}
										else
										{
											callbackContext.error(UNKNOWN_ERROR);
										}
										return;
									}
								}
								else
								{
									callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
									return;
								}
							}
		
							JSONArray array = new JSONArray();
							for(Offer offer : offers)
							{
								array.put(offerToJSON(offer));
							}
							
                            callbackContext.success(array);
						} else {
							// An unknown collection name gets ENTITY_NOT_FOUND_ERROR rather than
							// an empty offer list.
							callbackContext.error(ENTITY_NOT_FOUND_ERROR);
							DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Collection '%s' not found in database", collectionId);
						}
					} catch (JSONException | InterruptedException | OperationException e) {
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
					}
				}
			});
		} else if (PURCHASE_OFFER.equals(action)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Checks run in order before any store call: no purchasing service gives
						// STORE_ERROR, no web view context gives UNKNOWN_ERROR, and a null or
						// empty product id gives INVALID_ARGUMENT_ERROR.
						if(_purchasingService != null)
						{
						    if(_dpsWebViewContext != null)
						    {
    							String productId = args.getString(0);
    							if(Strings.isNullOrEmpty(productId))
    							{
    								callbackContext.error(INVALID_ARGUMENT_ERROR);
    							}
    							else
    							{
                                    // The purchase needs the activity from the web view context,
                                    // which is why a null context is rejected above.
                                    PurchaseOperation op = _purchasingService.purchase(_dpsWebViewContext.getDpsActivity(), productId);
                                    // Waits on this background thread until the store flow ends;
                                    // only the COMPLETED state counts as success, and success
                                    // carries no payload.
                                    op.waitForCompletion();
                                    
                                    if (op.getState() == OperationState.COMPLETED) 
                                    {
                                        callbackContext.success();
                                    } 
                                    else 
                                    {
                                    	Throwable t = op.getThrowable();
                                    	if(t instanceof IOException)
                                    	{
                                    		callbackContext.error(NETWORK_ERROR);
                                    	}
                                    	else if(t instanceof EntitlementException)
                                    	{
                                    	    EntitlementException entitlementException = (EntitlementException) t;
                                            // Entitlement error codes map one to one onto the
                                            // plugin codes. NETWORK_UNAVAILABLE gives the same
                                            // NETWORK_ERROR as a raw IOException, and any unlisted
                                            // code becomes UNKNOWN_ERROR.
                                            if(entitlementException.getErrorCode() == ViewerExceptionCode.PAYMENT_CANCELLED)
                                            {
                                                callbackContext.error(STORE_PAYMENT_CANCELLED_ERROR);
                                            }
                                            else if(entitlementException.getErrorCode() == ViewerExceptionCode.PRODUCT_NOT_AVAILABLE)
                                    	    {
                                                callbackContext.error(STORE_PRODUCT_NOT_AVAILABLE_ERROR);
                                    	    }
                                            else if(entitlementException.getErrorCode() == ViewerExceptionCode.STORE_ERROR)
                                    	    {
                                                callbackContext.error(STORE_ERROR);
                                    	    }
                                            else if(entitlementException.getErrorCode() == ViewerExceptionCode.PROJECT_CONFIGURATION)
                                    	    {
                                                callbackContext.error(PROJECT_CONFIGURATION_ERROR);
                                    	    }
                                            else if(entitlementException.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
                                    	    {
                                                callbackContext.error(NETWORK_ERROR);
                                    	    }
                                            else
                                    	    {
                                                callbackContext.error(UNKNOWN_ERROR);
                                    	    }
                                    	}
                                    	else
                                    	{
                                    		callbackContext.error(UNKNOWN_ERROR);
                                    	}
                                    }
    							}
						    }
						    else
						    {
						        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "_dpsWebViewContext is NULL");
                                callbackContext.error(UNKNOWN_ERROR);
						    }
						}
						else
						{
							DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "No purchasing configured");
							callbackContext.error(STORE_ERROR);
						}
					} catch (JSONException | InterruptedException | OperationException e) {
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
					}
				}
			});
		} else if (GET_SUBSCRIPTION_INFO.equals(action)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
					    // Every call that is not limited is counted, including ones that later
					    // fail, so 60 calls within 60 seconds use up the quota whatever their
					    // outcome.
					    if(!_getSubscriptionInfoLimiter.isLimited())
					    {
    					    // The returned string is parsed as a JSON object below; text that is
    					    // not a JSON object throws JSONException, and the caller gets
    					    // UNKNOWN_ERROR.
    					    String subscriptionInfo = _entitlementService.getSubscriptionInfo();
                            
                            JSONObject result = new JSONObject();
                            // 'subscriptionOffers' is always sent empty
                            result.put("subscriptionOffers", new JSONArray());
                            // No subscription info maps to null
                            result.put("subscriptionState", subscriptionInfo != null ? new JSONObject(subscriptionInfo) : JSONObject.NULL);
                            callbackContext.success(result);
					    }
					    else
					    {
					        callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
					    }
					} catch (JSONException | EntitlementException e) {
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
					} catch (IOException e) {
						callbackContext.error(NETWORK_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
					}
				}
			});
		} else if (RESTORE_PURCHASES.equals(action)) {
			// The action is recognized, so execute still returns true, but the caller always gets
			// NOT_SUPPORTED_ERROR right away, on the calling thread.
			callbackContext.error(NOT_SUPPORTED_ERROR);
		} else {
			DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Unsupported method: %s", action);
			// Returning false tells Cordova that this plugin does not handle the action.
			handled = false;
		}
		return handled;
	}
	
	/**
	 * Converts one offer into the object sent to the web page. Null text fields become JSON null
	 * so that every key is present, subscriptionType is always null, and a null offer yields null
	 * instead of an object.
	 */
	private JSONObject offerToJSON(Offer offer) throws JSONException
	{
		JSONObject result = null;
		if(offer != null)
		{
			result = new JSONObject();
			result.put("productId", offer.id);
			result.put("label", offer.label != null ? offer.label : JSONObject.NULL);
			result.put("description", offer.description != null ? offer.description : JSONObject.NULL);
			result.put("price", offer.price != null ? offer.price : JSONObject.NULL);
			result.put("offerType", offer.type != null ? offer.type : JSONObject.NULL);
			result.put("subscriptionType", JSONObject.NULL);
			result.put("isFree", offer.isFree);
		}
		return result;
	}
}
