/*
 * Shows one content item whose aid arrives in the launch intent. onCreate reads the extras and
 * builds the stats properties, then init requests the item's JSON through the LoaddingView. The
 * load listener sets the title, may show a download bar, and picks a layout from the item's
 * channel: article, video, or a card view that needs a second request. Each WebPageView created on
 * these paths goes through initWeb, which wires its link and download handling and records it in
 * webs. onResume and onPause forward to every recorded view and open or close a Count event built
 * from pageProperty.
 */
package com.lanbezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanbezo.app.APKButtonBinder;
import com.lanbezo.app.Count;
import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.UrlMethod;
import com.lanbezo.app.view.LoaddingView;
import com.lanbezo.sdk.User;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.network.NetworkManager;
import com.jaldatec.android.network.NetworkType;
import com.jaldatec.android.tool.DeviceTool;
import com.jaldatec.android.tool.StringTool;
import com.jaldatec.android.tool.TimeTool;
import com.jaldatec.android.view.WebPageView;

import java.util.ArrayList;
import java.util.HashMap;

public class Archive extends Base {

	/**
	 * Item id from the launch extras, sent as the aid parameter on every request this screen
	 * makes.
	 */
	private int aid;
	/**
	 * Starts as the launch title and is replaced by the server's title once the item loads;
	 * initWeb's page-finished hook re-applies whatever value it holds then.
	 */
	private String title;
	/**
	 * Every WebPageView passed through initWeb, so the lifecycle overrides can forward pause and
	 * resume to each one.
	 */
	private ArrayList<WebPageView> webs = new ArrayList<WebPageView>();
	/**
	 * Fill-parent params shared by whichever content view gets appended to contentRoot.
	 */
	private LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	/**
	 * Assigned in init before the load starts; initArticle, initVideo and initKa all append to it.
	 */
	LinearLayout contentRoot = null;
	
	private String pageName = "浏览内容页";
	/**
	 * Built in onCreate, which the Activity lifecycle runs before onResume, so the Count calls
	 * never see null; its title entry keeps the launch title, not the server one.
	 */
	private HashMap<String, String> pageProperty = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addView(R.layout.activity_archive);
        // launch puts both keys; an aid missing from the bundle reads as 0.
        Bundle bundle = this.getIntent().getExtras();
        this.aid = bundle.getInt("aid");
        this.title = bundle.getString("title");
        
        pageProperty = new HashMap<String, String>();
		pageProperty.put("aid", String.valueOf(this.aid));
		pageProperty.put("title", this.title);
        
        this.init();
	}
	
	@Override
	protected void onPause(){
		try{
			for(WebPageView w : this.webs){
				if(w != null){
					// onPause is looked up by name on the runtime class; any exception ends the
					// loop for the remaining views and is swallowed, so the Count call and super
					// still run.
					w.getClass().getMethod("onPause").invoke(w, (Object[])null);
				}
			}
		}catch(Exception e){}
		// Closes the Count event opened in onResume, with the same name and properties.
		Count.kitOnEventEnd(this, pageName, pageProperty);
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		try{
			for(WebPageView w : this.webs){
				if(w != null){
					// Same reflective forwarding as onPause; a failure skips the rest of the views
					// but not the Count start or super.
					w.getClass().getMethod("onResume").invoke(w, (Object[])null);
				}
			}
		}catch(Exception e){}
		Count.kitOnEventStart(this, pageName, pageProperty);
		super.onResume();
	}
	
	private void init(){
		DeviceTool.invokeWindowHardwareAcceleration(this);
		this.setTitle(this.title);
		this.setBackButton(null);
		this.setSearchButton();
		// The content container is searched inside the LoaddingView, so the layout must nest
		// activity_archive_content under activity_archive_root.
		LoaddingView loaddingView = (LoaddingView)this.findViewById(R.id.activity_archive_root);
		this.contentRoot = (LinearLayout)loaddingView.findViewById(R.id.activity_archive_content);
		final LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {
			
			@Override
			public void success(int i, byte[] content, View contentView) {}
			
			@Override
			public boolean allSuccess(byte[][] content, View contentView) {
				// Only one URL is requested, so content[0] is the item JSON; a result of Data.NULL
				// sends the user back instead of building any view.
				Data data = JsonData.Load(StringTool.fromBytes(content[0]));
				if(data != Data.NULL){
					Archive.this.title = data.get("title").toString();
					Archive.this.setTitle(title);
					int channel = data.get("channel").toInt();
					// The bottom download bar appears only when both app and app.download exist;
					// the button's tag holds the whole app object and the binder observes the
					// package name and URL.
					Data download = data.get("app");
					if(download != Data.NULL){
						download = download.get("download");
						if(download != Data.NULL){
							TextView tv = (TextView)contentView.findViewById(R.id.activity_archive_download);
							tv.setTag(data.get("app"));
							APKButtonBinder.toTextView(tv, Archive.this.handler);
							APKButtonBinder.observe(download.get("package").toString(), download.get("url").toString());
							contentView.findViewById(R.id.activity_archive_bottombar).setVisibility(View.VISIBLE);
						}
					}
					// Routes on the channel value: 1 builds an article, 102 a video, 104 a card
					// view after another request; any other value adds no content but still
					// reaches the stats call below.
					if(channel == 1){
						Archive.this.initArticle(data);
					}
					else if(channel == 102){
						Archive.this.initVideo(data);
					}
					else if(channel == 104){
						// Second load on the same LoaddingView asks the card endpoint for type
						// item; its JSON and the already parsed item both go to initKa.
						DataLoader.Params params = new DataLoader.Params();
						params.add("type", "item");
						params.add("aid", String.valueOf(Archive.this.aid));
						loaddingView.load("http://api.portal.example/card/", params, true, false, false, new LoaddingView.OnLoadListener() {
							
							@Override
							public void success(int i, byte[] content, View contentView) {}
							
							@Override
							public boolean allSuccess(byte[][] content, View contentView) {
								Archive.this.initKa(data, JsonData.Load(StringTool.fromBytes(content[0])));
								return true;
							}
							
							@Override
							public void error(int code) {
								Archive.this.popToast("数据加载错误");
							}
						});
						// For this channel the stats call runs whatever aid the server returned,
						// and the listener returns false instead of the true used on every other
						// path.
						Count.dede(Archive.this.aid, data.get("mid").toInt(), false);
						return false;
					}
					// Other channels record stats only when the server's aid is positive.
					if(data.get("aid").toInt() > 0){
						Count.dede(Archive.this.aid, data.get("mid").toInt(), false);
					}
				}
				else{
					Archive.this.goBack();
				}
				return true;
			}
			
			@Override
			public void error(int code) {
				Archive.this.popToast("数据加载错误");
			}
		};
		// load takes parallel arrays with one entry per request; here a single request without
		// auth, forced login or cache.
		final String[] urlList = { "http://interface.portal.example/portal/archive/" };
		final DataLoader.Params[] paramsList = { new DataLoader.Params() };
		paramsList[0].add("aid", String.valueOf(this.aid));
		final Boolean[] authList = { false };
		final Boolean[] forceLoginList = { false };
		final Boolean[] useCacheList = { false };
		loaddingView.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
	}
	
	private void initArticle(Data data){
		// The item HTML is loaded with arcurl_m as base URL, so relative links and resources in it
		// resolve against that address.
		WebPageView web = (WebPageView)View.inflate(this.context, R.layout.activity_archive_article, null);
		this.initWeb(web);
		web.loadDataWithBaseURL(data.get("arcurl_m").toString(), data.get("html").toString(), "text/html" , "UTF-8", null);
		this.contentRoot.addView(web, lp);
	}
	
	private void initVideo(Data data){
		LinearLayout videoView = (LinearLayout)View.inflate(this.context, R.layout.activity_archive_video, null);
		WebPageView player = (WebPageView)videoView.findViewById(R.id.activity_archive_video_player);
		this.initWeb(player);
		DataLoader.Params params = new DataLoader.Params();
		params.add("video", data.get("url").toString());
		// Player height is the display width divided by 1.5, e.g. 1080 px wide gives 720 px; it
		// reuses the layout params set by inflation.
		player.getLayoutParams().height = (int)(DeviceTool.getDisplay(this.context).getWidth() / 1.5);
		// The player loads the video endpoint with the item's url passed as the video parameter,
		// while the second view below shows the item HTML.
		player.loadUrl(DataLoader.getRequestUrl("http://interface.portal.example/portal/video/", params));
		WebPageView web = (WebPageView)videoView.findViewById(R.id.activity_archive_video_web);
		this.initWeb(web);
		web.loadDataWithBaseURL(data.get("arcurl_m").toString(), data.get("html").toString(), "text/html" , "UTF-8", null);
		this.contentRoot.addView(videoView, lp);
	}
	
	private void initKa(Data item, Data user){
		ScrollView kaView = (ScrollView)View.inflate(this.context, R.layout.activity_archive_ka, null);
		TextView title = (TextView)kaView.findViewById(R.id.activity_archive_ka_title);
		title.setText(item.get("title").toString());
		Data info = user.get("info");
		// Decides which card state applies: default get, wait before a start time, over after an
		// end time or when none remain.
		long now = TimeTool.getCurrentTimeStamp();
		String state = "get";
		int starttime = info.get("starttime").toInt();
		int endtime = info.get("endtime").toInt();
		// Times of 100 or less count as unset, so starttime 0 never yields wait; the over test
		// runs second and overrides wait, and since && binds before ||, remain below 1 forces over
		// even inside the window.
		if(now < starttime && starttime > 100){
			state = "wait";
		}
		if(now > endtime && endtime > 100 || info.get("remain").toInt() < 1){
			state = "over";
		}
		// Copies the string stored in the clicked view's tag; each copy button in the dialogs gets
		// its code set as tag before this listener is attached.
		final View.OnClickListener copyListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String msg = (String)v.getTag();
				DeviceTool.copy(Archive.this.context, msg);
				Archive.this.popToast("已成功复制卡密到剪贴板");
			}
		};
		// Only the get state reveals the get button; wait and over leave it hidden, while the
		// other button below is shown in every state.
		if(state.equals("get")){
			TextView getBtn = (TextView)kaView.findViewById(R.id.activity_archive_ka_getbtn);
			getBtn.setVisibility(View.VISIBLE);
			getBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					NetworkManager nm = new NetworkManager(Archive.this.context);
					// With no connection a confirm dialog offers the system settings screen,
					// opened only on a positive answer.
					if(nm.currentConnection() == NetworkType.None){
						Archive.this.popConfirmDialog("错误", "网络不通，请先连接网络！", new ConfirmDialogResult() {
							
							@Override
							public boolean callback(boolean r) {
								if(r){
									Intent intent = new Intent("android.settings.SETTINGS");
									v.getContext().startActivity(intent);
								}
								return true;
							}
						});
					}
					else{
						User user = User.getCurrentUser();
						// Without a current user a confirm offers login; the login callback does
						// nothing, so after logging in the user taps the button again.
						if(user == null){
							Archive.this.popConfirmDialog("错误", "领号需要先登录用户！", "登录", "取消", new ConfirmDialogResult() {
								
								@Override
								public boolean callback(boolean r) {
									if(r){
										User.login(Archive.this.context, Archive.this.context.getResources().getString(R.string.LANBEZO_APPKEY), new User.LoginListener() {
											
											@Override
											public void run(User user) {}
										});
									}
									return true;
								}
							});
						}
						else{
							// Tag true marks the request as live; the cancel listener flips it to
							// false, and LoadSuccess drops a response that arrives after that.
							v.setTag(true);
							Archive.this.setLoaddingOn(new OnLoaddingCancelListener() {
								
								@Override
								public void cancel() {
									v.setTag(false);
								}
							});
							DataLoader.Params params = new DataLoader.Params();
							params.add("aid", String.valueOf(Archive.this.aid));
							params.add("type", "get");
							// The request carries the current user, unlike the other card request
							// below, which passes null.
							DataLoader.request("http://api.portal.example/card/",
									params, user, new DataLoader.OnLoadListener() {

										@Override
										public Handler getHandler() {
											return Archive.this.handler;
										}

										@Override
										public void LoadSuccess(String url,
												byte[] content, String cacheFile) {
											try {
												// a false tag means the loading was cancelled
												if (v.getTag() != null && !(Boolean)v.getTag()) {
													return;
												}
												final Data data = JsonData.Load(StringTool
														.fromBytes(content));
												// Code 1 means success, with msg holding one code
												// string shown in the dialog; any other code shows
												// an alert with the server's msg, and a parse or
												// cast failure shows a toast.
												if (data.get("code").toInt() == 1) {
													Archive.this
															.runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	Archive.this
																			.setLoaddingOff();
																	final DialogView dialog = Archive.this.new DialogView(Archive.this,
																			R.style.dialog,
																			R.layout.dialog_archive_ka_get);
																	dialog.show();

																	final Data msg = data.get("msg");
																	TextView tv = (TextView) dialog
																			.findViewById(R.id.dialog_archive_ka_code1);
																	tv.setText("卡密:" + msg.toString());
																	tv = (TextView) dialog
																			.findViewById(R.id.dialog_archive_ka_code1_copy);
																	tv.setTag(msg.toString());
																	tv.setOnClickListener(copyListener);
																	dialog.findViewById(R.id.dialog_archive_ka_row1).setVisibility(View.VISIBLE);

																	tv = (TextView) dialog
																			.findViewById(R.id.dialog_archive_ka_title);
																	tv.setText("领取成功");

																	tv = (TextView) dialog
																			.findViewById(R.id.dialog_archive_ka_close);
																	tv.setOnClickListener(new View.OnClickListener() {
																		@Override
																		public void onClick(
																				View v) {
																			dialog.dismiss();
																		}
																	});
																}
															});
												} else {
													Archive.this.popAlertDialog("淘号失败", data.get("msg").toString(), null);
												}
											} catch (Exception e) {
												Archive.this
														.popToast("数据错误，请联系管理员");
											}
											// Runs after every outcome except the cancelled early
											// return, including after scheduling the dialog, whose
											// runnable also turns loading off.
											Archive.this.setLoaddingOff();
										}

										@Override
										public void LoadError(String url,
												int code) {
											Archive.this
													.popToast("网络错误，请联系管理员。");
											Archive.this.setLoaddingOff();
										}
									}, false);
						}
					}
				}
			});
		}
		TextView taoBtn = (TextView)kaView.findViewById(R.id.activity_archive_ka_taobtn);
		taoBtn.setVisibility(View.VISIBLE);
		taoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				NetworkManager nm = new NetworkManager(Archive.this.context);
				if(nm.currentConnection() == NetworkType.None){
					Archive.this.popConfirmDialog("错误", "网络不通，请先连接网络！", new ConfirmDialogResult() {
						
						@Override
						public boolean callback(boolean r) {
							if(r){
								Intent intent = new Intent("android.settings.SETTINGS");
								v.getContext().startActivity(intent);
							}
							return true;
						}
					});
				}
				else{
					v.setTag(true);
					Archive.this.setLoaddingOn(new OnLoaddingCancelListener() {
						
						@Override
						public void cancel() {
							v.setTag(false);
						}
					});
					DataLoader.Params params = new DataLoader.Params();
					params.add("aid", String.valueOf(Archive.this.aid));
					// Same network check and cancel tag as the get button, but this request is
					// sent with no user.
					params.add("type", "tao3");
					DataLoader.request("http://api.portal.example/card/",
							params, null, new DataLoader.OnLoadListener() {

								@Override
								public Handler getHandler() {
									return Archive.this.handler;
								}

								@Override
								public void LoadSuccess(String url,
										byte[] content, String cacheFile) {
									try {
										// a false tag means the loading was cancelled
										if (v.getTag() != null && !(Boolean)v.getTag()) {
											return;
										}
										final Data data = JsonData.Load(StringTool
												.fromBytes(content));
										if (data.get("code").toInt() == 1) {
											Archive.this
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															Archive.this
																	.setLoaddingOff();
															final DialogView dialog = Archive.this.new DialogView(Archive.this,
																	R.style.dialog,
																	R.layout.dialog_archive_ka_tao);
															dialog.show();
															final Data msg = data.get("msg");
															// msg is read as a list and each row is filled and
															// revealed only if that index exists: two entries
															// show rows 1 and 2, and row 3 stays as the layout
															// left it.
															if(msg.getLength() > 0){
																TextView tv = (TextView) dialog
																		.findViewById(R.id.dialog_archive_ka_code1);
																tv.setText("卡密:" + msg.get(0).toString());
																tv = (TextView) dialog
																		.findViewById(R.id.dialog_archive_ka_code1_copy);
																tv.setTag(msg.get(0).toString());
																tv.setOnClickListener(copyListener);
																dialog.findViewById(R.id.dialog_archive_ka_row1).setVisibility(View.VISIBLE);
															}

															if(msg.getLength() > 1){
																TextView tv = (TextView) dialog
																		.findViewById(R.id.dialog_archive_ka_code2);
																tv.setText("卡密:" + msg.get(1).toString());
																tv = (TextView) dialog
																		.findViewById(R.id.dialog_archive_ka_code2_copy);
																tv.setTag(msg.get(1).toString());
																tv.setOnClickListener(copyListener);
																dialog.findViewById(R.id.dialog_archive_ka_row2).setVisibility(View.VISIBLE);
															}

															if(msg.getLength() > 2){
																TextView tv = (TextView) dialog
																		.findViewById(R.id.dialog_archive_ka_code3);
																tv.setText("卡密:" + msg.get(2).toString());
																tv = (TextView) dialog
																		.findViewById(R.id.dialog_archive_ka_code3_copy);
																tv.setTag(msg.get(2).toString());
																tv.setOnClickListener(copyListener);
																dialog.findViewById(R.id.dialog_archive_ka_row3).setVisibility(View.VISIBLE);
															}
															
															TextView tv = (TextView) dialog
																	.findViewById(R.id.dialog_archive_ka_title);
															tv.setText("淘号成功");
															
															tv = (TextView) dialog
																	.findViewById(R.id.dialog_archive_ka_close);
															tv.setOnClickListener(new View.OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	dialog.dismiss();
																}
															});
														}
													});
										} else {
											Archive.this.popAlertDialog("淘号失败", data.get("msg").toString(), null);
										}
									} catch (Exception e) {
										Archive.this
												.popToast("数据错误，请联系管理员");
									}
									Archive.this.setLoaddingOff();
								}

								@Override
								public void LoadError(String url,
										int code) {
									Archive.this
											.popToast("网络错误，请联系管理员。");
									Archive.this.setLoaddingOff();
								}
							}, false);
				}
			}
		});
		// The item HTML fills the web view placed in the card layout, below the buttons.
		WebPageView web = (WebPageView)kaView.findViewById(R.id.activity_archive_ka_web);
		this.initWeb(web);
		web.loadDataWithBaseURL(item.get("arcurl_m").toString(), item.get("html").toString(), "text/html" , "UTF-8", null);
		this.contentRoot.addView(kaView, lp);
	}
	
	private void initWeb(WebPageView web){
		web.setWebViewClient(new WebViewClient() {
			// UrlMethod.launch decides each link; its return value tells the WebView whether the
			// navigation was handled outside it.
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				return UrlMethod.launch(Archive.this, view, url);
            }
			
			public void onPageFinished(WebView view, String url) {
				// Re-applies the stored title each time a page finishes loading.
				Archive.this.setTitle(Archive.this.title);
			}
		});
		web.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are handed to UrlMethod.launchBrowser instead of being handled in the
				// view.
				UrlMethod.launchBrowser(Archive.this.context, url);
			}
		});
		// Recording the view here is what lets onPause and onResume reach it.
		webs.add(web);
	}
	
	/**
	 * The extras keys written here must match the ones onCreate reads.
	 */
	public static void launch(Context context, String title, int aid) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("aid", aid);
		Intent intent = new Intent(context, Archive.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
}
