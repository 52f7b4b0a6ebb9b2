/*
 * Shows the intro logos, runs a client tamper check and push registration on background threads,
 * and then opens ActDragonVillage. In onCreate, a fixed region literal is compared with each
 * region name to choose whether the logo_veldevik_pub image fades in before logo_veldevik. In the
 * UPLUS case, control passes instead to the LGU ARM manager, whose onArmResult callback resumes
 * the same flow. handlerInit must run before varInit, because the tamper-check thread posts
 * delayed messages to HANDLER_GAME: message 1 swaps logo_pub for logo and then posts 0, and
 * message 0 launches the game screen and finishes this one.
 */
package com.veldevik.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldevik.lib.manager.GCMRegistrar;
import com.veldevik.lib.manager.HackCheck;
import com.veldevik.lib.manager.Manager_Util;
import com.lgt.arm.LGUArmListener;
import com.lgt.arm.LGUArmManager;

public class ActIntro extends Activity implements LGUArmListener {
	/**
	 * Created on the main thread in handlerInit, so handleMessage runs there even when the
	 * tamper-check thread posts to it. In the UPLUS path it stays null until onArmResult.
	 */
	Handler HANDLER_GAME;

	/**
	 * Passed unchanged to ARM_Plugin_ExecuteARM in uplusARM.
	 */
	private String AID = "YOUR_ARM_AID";
	private LGUArmManager arm; /* 유플러스 ARM 객체 */
	private String Msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Manager_Util.getIdentifier(this, "act_intro", "layout"));
		// The shortcut is requested only when the region literal matches INDONESIA. The shortCut
		// flag, kept in preferences named after the package, limits this to one request per
		// install.
		if ("POLAND".equalsIgnoreCase("INDONESIA")) 
		{
			int shortCut = 0;
            SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE); 
            String prefKey = "shortCut";
            shortCut = prefs.getInt(prefKey, 0);
            // A missing key reads as 0, so the first launch sends the request and later launches
            // read 1 and skip it.
            if(shortCut == 0)
            {
                Intent shortcutIntent = new Intent(getApplicationContext(), ActIntro.class); 
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                
                Intent intent = new Intent(); 
                // 바로가기 아이콘을 누를 시 실행될 인텐트 설정
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); 
                // 바로가기 제목 설정
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(Manager_Util.getIdentifier(this, "app_name", "string")));
                // 바로가기 아이콘 설정
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(),Manager_Util.getIdentifier(this, "icon", "drawable")));
                // 이미 동일한 바로가기가 존재하는지 여부 판별, 보통 false로 설정됨 
                intent.putExtra("duplicate", false); 
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT"); 
                // 바로가기 추가
                getApplicationContext().sendBroadcast(intent); 
                
                // The flag is set only after the broadcast is sent, and commit writes it
                // synchronously.
                SharedPreferences.Editor editor = prefs.edit();
            	editor.putInt(prefKey, 1);
            	editor.commit();
            }
		} 
		
		// In the UPLUS case no logo animation is set up here, and handlerInit and varInit wait for
		// onArmResult.
		if ("POLAND".equalsIgnoreCase("UPLUS")) {
			uplusARM();
		} else {
			ImageView logo = (ImageView) findViewById(Manager_Util.getIdentifier(this, "logo_veldevik", "id"));
	        ImageView logo_pub = (ImageView) findViewById(Manager_Util.getIdentifier(this, "logo_veldevik_pub", "id"));
	        LinearLayout introBg = (LinearLayout) findViewById(Manager_Util.getIdentifier(this, "intro_bg", "id"));
	        // Becomes true when a logo_pub image is shown, which decides below whether the
	        // animation is attached to logo or to logo_pub.
	        boolean bPubCheck = false;
	        if ("POLAND".equalsIgnoreCase("INDONESIA"))
	        {
	        	bPubCheck = true;
        		introBg.setBackgroundColor(Color.WHITE);
	        	logo_pub.setImageResource(Manager_Util.getIdentifier(this, "intro_land", "drawable"));
        		logo_pub.setVisibility(View.VISIBLE);
	        }
	        else if("POLAND".equalsIgnoreCase("POLAND"))
	        {
	        	bPubCheck = true;
        		logo_pub.setImageResource(Manager_Util.getIdentifier(this, "intro_microlizard", "drawable"));
        		logo_pub.setVisibility(View.VISIBLE);
	        }
	        else if("POLAND".equalsIgnoreCase("TAIWAN") || "POLAND".equalsIgnoreCase("TAIWAN_GOOGLE") || "POLAND".equalsIgnoreCase("HONGKONG"))
	        {
	        	bPubCheck = true;
	        	introBg.setBackgroundColor(Color.WHITE);
	        	logo_pub.setImageResource(Manager_Util.getIdentifier(this, "logo_taiwan", "drawable"));
        		logo_pub.setVisibility(View.VISIBLE);
	        }
	        
	        // Combined timeline: the fade-in runs from 500 to 1500 ms, the view stays opaque until
	        // 2100 ms, and the fade-out runs from 2100 to 2900 ms, with fillAfter keeping it
	        // transparent afterwards.
	        final Animation animationFadeIn = new AlphaAnimation(0.0f,1.0f);
	        animationFadeIn.setStartOffset(500);
	        animationFadeIn.setDuration(1000);
	        animationFadeIn.setFillAfter(false);
	
	        final Animation animationFadeOut = new AlphaAnimation(1.0f,0.0f);
	        animationFadeOut.setStartOffset(2100);
	        animationFadeOut.setDuration(800);
	        animationFadeOut.setFillAfter(true);
	
	        // With false, each child keeps its own interpolator, and the two are placed in time by
	        // their own start offsets, not sequenced by the set.
	        final AnimationSet animation = new AnimationSet(false);
	        animation.addAnimation(animationFadeIn);
	        animation.addAnimation(animationFadeOut);
	        if(!bPubCheck)
	        {
	        	logo.setAnimation(animation); 	
	        }
	        else{
	        	// logo stays hidden in this path until message 1 makes it visible.
	        	logo.setVisibility(View.INVISIBLE);
	        	logo_pub.setAnimation(animation);
	        	logo_pub.setVisibility(View.INVISIBLE);
	        }
		
			// Order matters: varInit starts checkHack, whose thread posts to HANDLER_GAME, so the
			// handler must already exist.
			handlerInit();
			varInit();
		}
	}

	private void handlerInit() {
		HANDLER_GAME = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Second stage of the logo_pub path: removes logo_pub from the layout with GONE,
				// clears the white background, and replays the same 2900 ms fade on logo.
				case 1: {
					ImageView iv = (ImageView) findViewById(Manager_Util.getIdentifier(ActIntro.this, "logo_veldevik_pub", "id"));
					iv.setVisibility(View.GONE);
					LinearLayout introBg = (LinearLayout) findViewById(Manager_Util.getIdentifier(ActIntro.this, "intro_bg", "id"));
					introBg.setBackgroundColor(Color.TRANSPARENT);
					final ImageView logo = (ImageView) findViewById(Manager_Util.getIdentifier(ActIntro.this, "logo_veldevik", "id"));
			        
					logo.setVisibility(View.VISIBLE);
					
					final Animation animationFadeIn = new AlphaAnimation(0.0f,1.0f);
					animationFadeIn.setStartOffset(500);
					animationFadeIn.setDuration(1000);
					animationFadeIn.setFillAfter(false);
					
					final Animation animationFadeOut = new AlphaAnimation(1.0f,0.0f);
					animationFadeOut.setStartOffset(2100);
					animationFadeOut.setDuration(800);
					animationFadeOut.setFillAfter(true);
					final AnimationSet animation = new AnimationSet(false);
					animation.addAnimation(animationFadeIn);
					animation.addAnimation(animationFadeOut);					
					logo.setAnimation(animation); 
					// Message 0 fires 2000 ms after this stage starts, while logo is still inside
					// its opaque hold, which lasts until 2100 ms.
					HANDLER_GAME.sendEmptyMessageDelayed(0, 2000);
					break;
				}
				// Any other what value, in practice 0, opens ActDragonVillage. finish removes the
				// intro, so pressing back does not return to it.
				default: {
					Intent intent = new Intent(ActIntro.this,ActDragonVillage.class);
					startActivity(intent);
					finish();
					break;
				}
				}
			}
		};
	}

	/**
	 * HANDLER_GAME can still be null here if the UPLUS flow never reached onArmResult.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the intro (back) drops the pending logo and game screen messages
		if (HANDLER_GAME != null) {
			HANDLER_GAME.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Each call starts its own daemon thread, so this returns at once and push setup and the
	 * tamper check run concurrently.
	 */
	private void varInit() {
		/* 푸시 연결 */
		setPush();
		/* 체크 */
		checkHack();
	}

	/* 유플러스 ARM 메서드 */
	private void uplusARM() {

		/* 유플러스 시작 */
		try {
			// Any exception while creating or starting the ARM manager is only printed, and the
			// intro then never reaches handlerInit or varInit.
			arm = new LGUArmManager(this);

			arm.setArmListener(this);

			arm.ARM_Plugin_ExecuteARM(AID);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * If checkClient returns true, a long toast is shown and the activity finishes on the UI
	 * thread, and no message is posted, so the game screen is not opened. Otherwise the delays
	 * below count from the end of the check, not from onCreate.
	 */
	private void checkHack() {
		Thread thr = new Thread(new Runnable() {

			@Override
			public void run() {
				HackCheck hackCheck = new HackCheck(ActIntro.this);

				if (hackCheck.checkClient()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Manager_Util.toastLong(
									ActIntro.this,
									getResources().getString(
											Manager_Util.getIdentifier(ActIntro.this, "system_hack", "string")));
							finish();
						}
					});
				} else {
					// These regions wait 3000 ms, just past the 2900 ms logo_pub animation, and
					// then go through message 1. Every other region goes straight to message 0
					// after 2000 ms.
					if ("POLAND".equalsIgnoreCase("INDONESIA") || "POLAND".equalsIgnoreCase("POLAND") ||
						"POLAND".equalsIgnoreCase("TAIWAN") || "POLAND".equalsIgnoreCase("TAIWAN_GOOGLE") || "POLAND".equalsIgnoreCase("HONGKONG"))
					{
						HANDLER_GAME.sendEmptyMessageDelayed(1, 3000);			
					}
					else
					{
						HANDLER_GAME.sendEmptyMessageDelayed(0, 2000);
					}
				}

			}
		});
		// As a daemon, this thread does not keep the process alive on its own.
		thr.setDaemon(true);
		thr.start();
	}

	// config push
	private void setPush() {
		// 푸시세팅 - SDK 6 이상
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
			// The GCM checks and the lookup run off the main thread. Any exception is caught and
			// discarded, so a push failure never stops the intro.
			Thread thr = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// GCM을 위해서 사용
						GCMRegistrar.checkDevice(ActIntro.this);
						GCMRegistrar.checkManifest(ActIntro.this);
						String regId = GCMRegistrar
								.getRegistrationId(ActIntro.this);

						// An empty id triggers registration with the sender id; a non-empty one is
						// only written to the dev log.
						if ("".equals(regId)) {
							GCMRegistrar
									.register( ActIntro.this, "YOUR_GCM_SENDER_ID" );
						}
						// 이미등록아이디가 있다면
						else {
							Manager_Util.DevLog("GCM - : " + regId);
						}
					} catch (Exception e) {
					}
				}
			});
			thr.setDaemon(true);
			thr.start();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lgt.arm.LGUArmListener#onArmResult()
	 */
	@Override
	public void onArmResult() {
		// ARM callback for the UPLUS path. It does the same handler setup and checks that onCreate
		// does for other regions, but without the logo animation.
		handlerInit();
		varInit();

	}

}
