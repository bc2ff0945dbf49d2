/*
 * A process-wide singleton that connects the book viewer, which calls back through
 * BookViewerCallback, with the client's IEllaReaderUse, and posts most client callbacks to the
 * main thread through mainHandler. The usual flow starts with init, which stores the launching
 * activity, the client and the params. onViewerReadPermissionNotice then works out the supported
 * read modes and opens EllaReaderActivity on the first answer. Next, getHudView builds the client
 * views and the TTS. Finally, state code 0 sets readerReady and hands the client controlProxy,
 * which returns type defaults until then and afterwards forwards to EllaReaderDelegate, which
 * drives QuanoZoViewer. reset() clears per-book state when the reader closes.
 */
package com.quanozo.saassdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.utils.PermissionUtils;
import com.quanozo.saassdk.utils.SentenceSplitUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReaderControl2 implements BookViewerCallback {
  /**
   * Client callbacks are posted here so IEllaReaderUse runs on the main thread whichever thread
   * the viewer calls from; reset() drops anything still queued.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Built once when the singleton is constructed; this same proxy object is what the client
   * receives in onControllerReady.
   */
  private final IEllaReaderControl controlProxy = createControlProxy();
  /**
   * The proxy's gate: false until state code 0 or restoreInstance, and set back to false by
   * reset().
   */
  boolean readerReady = false;
  ImageView animationView;
  private View controlView;
  private Bundle bookParams;
  private IEllaReaderUse readerUse;
  private int[] supportedReadModes;
  /**
   * Written by viewer callbacks and read by the delegate's methods; the delegate's paging, pause,
   * exit and mode calls do nothing while it is false.
   */
  private volatile boolean viewerReady;
  private IEllaSign mEllaSign;
  private EllaTTs tts;
  /**
   * Set together by updateAutoPlay and cleared only by reset().
   */
  private boolean autoPlayed;
  private boolean autoPlayPending;
  // 客户端传过来的
  private Activity pendingActivity;
  /**
   * The activity hosting the viewer; it supplies the context for audio focus and word requests,
   * and gates TTS speech.
   */
  private Activity readerActivity;
  /**
   * currentPage caches the last page reported in isViewerReady; totalPages is fetched once and
   * kept until reset().
   */
  private int currentPage;
  private int totalPages;
  /**
   * Empty until the first permission answer, so it serves as the first-launch test in
   * onViewerReadPermissionNotice; reset() clears readType but leaves bookMode.
   */
  private String readType;
  private String bookMode;

  /**
   * Only ReaderControl2Instance calls this, so a single instance exists.
   */
  private ReaderControl2() {

  }

  /**
   * Marks auto play only for a non-reset call on page 1. For example, (1, false) sets both flags,
   * while (1, true), (2, false) and (0, false) change nothing.
   */
  private void updateAutoPlay(int page, boolean reset) {
    if (reset) {
      return;
    }
    if (page > 1) {
      return;
    }
    if (!reset && page == 1) {
      autoPlayed = true;
      autoPlayPending = true;
    }
  }

  /**
   * Passes a null listener, as requestAudioFocus also registers none; a null context is skipped.
   */
  private void abandonAudioFocus(Context context) {
    if (context == null) {
      return;
    }
    final AudioManager audioManager = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
    audioManager.abandonAudioFocus(null);
  }

  /**
   * On the main thread, onError runs first and only then the optional finish and reset(), because
   * reset() nulls readerUse.
   */
  private void notifyError(final int code, final String msg, final boolean finishActivity) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onError(code, msg);
        }
        if (finishActivity) {
          ReaderUtils.finishReader();
          reset();
        }
      }
    });
  }

  /**
   * Requests focus gain on the music stream with no change listener; the result code is only
   * logged.
   */
  private void requestAudioFocus(Context context) {
    if (context == null) {
      return;
    }
    final AudioManager audioManager = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
    final int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN);
    ReaderUtils.log("EllaReaderControl", "reader audio focus result is " + result);
  }

  private IEllaReaderControl createDelegate() {
    return new EllaReaderDelegate();
  }

  static ReaderControl2 getInstance() {
    return ReaderControl2Instance.instance;
  }

  void notifyStop() {
    if (readerUse != null) {
      readerUse.onStop();
    }
  }

  /**
   * Returns per-book state to its start so the singleton can serve the next book; tts, mEllaSign
   * and bookMode are left as they are.
   */
  void reset() {
    // A null token removes every pending post, including the delayed ones from onAutoPageDown and
    // onBookEnd, so no queued callback runs against cleared fields.
    mainHandler.removeCallbacksAndMessages(null);
    controlView = null;
    autoPlayed = false;
    autoPlayPending = false;
    animationView = null;
    bookParams = null;
    readerActivity = null;
    pendingActivity = null;
    readerUse = null;
    totalPages = 0;
    currentPage = 0;
    viewerReady = false;
    supportedReadModes = null;
    readType = null;
    readerReady = false;
    EllaReaderApi.getInstance().release();
  }

  /**
   * The proxy lets the client hold a controller before the viewer is ready: each call is logged
   * and, while readerReady is false, answered with a type default instead of reaching the viewer.
   */
  public IEllaReaderControl createControlProxy() {
    return (IEllaReaderControl) Proxy.newProxyInstance(IEllaReaderControl.class.getClassLoader(),
        new Class[]{IEllaReaderControl.class}, new InvocationHandler() {

          final IEllaReaderControl delegate = createDelegate();

          // Maps the return type to its zero value, for example false for isInLastPage, 0 for
          // getCurrentPage and null for getPageTypes or getSupportedReadMode. void.class is
          // primitive, so void methods fall into the int branch, and the proxy ignores that value.
          private Object defaultReturn(Method method) {
            Class<?> rt = method.getReturnType();
            if (rt.isPrimitive()) {
              if (boolean.class == rt) {
                return false;
              } else if (byte.class == rt) {
                return (byte) 0;
              } else if (short.class == rt) {
                return (short) 0;
              } else if (long.class == rt) {
                return 0L;
              } else if (float.class == rt) {
                return 0.0f;
              } else if (double.class == rt) {
                return 0.0;
              } else if (char.class == rt) {
                return (char) 0;
              } else {
                return 0;
              }
            } else {
              return null;
            }
          }

          @Override
          public Object invoke(Object proxy, Method method, Object[] args)
              throws IllegalAccessException, InvocationTargetException {
            String name = method.getName();
            ReaderUtils.log("EllaReaderControlProxy", "control method[" + name + "] call");
            if (name.equals("equals")) {
              // The delegate never equals the proxy, so the proxy equals only itself.
              return proxy == args[0];
            }
            // These bypass the readiness gate and answer with the delegate's name and hash code.
            if (name.equals("toString") || name.equals("hashCode")) {
              return method.invoke(delegate, args);
            }

            if (!readerReady) {
              //未初始化完成 返回默认值
              return defaultReturn(method);
            }
            // Reached only once readerReady is true, after state code 0 or restoreInstance.
            Object result = method.invoke(delegate, args);
            ReaderUtils.log("EllaReaderControlProxy", "result=" + result);
            return result;
          }
        });
  }

  void setReaderActivity(Activity activity) {
    readerActivity = activity;
  }

  /**
   * Must run before the permission answer and getHudView, which read pendingActivity, readerUse
   * and bookParams. A null client is rejected here, while a null ellaSign is accepted and later
   * makes Chinese subtitle dispatch report onSubtitleErr.
   */
  void init(Activity activity, IEllaReaderUse ellaReaderUse, IEllaSign ellaSign, Bundle params) {
    ReaderUtils.log("EllaReaderControl", "Activity=" + activity + ", ellaReaderUse=" + ellaReaderUse);
    if (ellaReaderUse == null) {
      throw new IllegalArgumentException("IEllaReaderUse should not be null");
    }
    pendingActivity = activity;
    readerUse = ellaReaderUse;
    mEllaSign = ellaSign;
    bookParams = params;
  }

  void endBookViewer() {
    QuanoZoViewer.endBookViewer();
  }

  /**
   * Stops current speech, which needs tts from getHudView. If no sentence is Chinese, the list
   * goes to the client as is. Otherwise the whole batch is re-segmented by the server, and the
   * client receives the server's sentences instead.
   */
  public void dispatchSentences(final List<Sentence> mSentences) {
    tts.stop();
    boolean needWords = false;
    for (Sentence mSentence : mSentences) {
      ReaderUtils.log("EllaReaderControl", mSentence.toString());
      if (mSentence.isChineseSentence()) {
        needWords = true;
        break;
      }
    }
    // 中文句子交给服务端分词，结果以"#"分隔句子
    if (needWords) {
      // Captured now because reset() can clear readerActivity before the async sign and network
      // callbacks run.
      final Context activity = readerActivity;
      if (mEllaSign == null || activity == null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (readerUse != null) {
              readerUse.onSubtitleErr("mEllaSign is null,please implements and init");
            }
          }
        });
        return;
      }
      // Each sentence's words are concatenated with no separator, and each sentence ends with "#";
      // words [a, b] and [c] give "ab#c#". Non-Chinese sentences in the batch are included too.
      StringBuilder joinedWords = new StringBuilder();
      for (Sentence sentence : mSentences) {
        for (String word : sentence.wordList) {
          joinedWords.append(word);
        }
        joinedWords.append("#");
      }
      // Captured like the context, since reset() clears bookParams if the reader closes before the
      // sign arrives.
      final Bundle params = bookParams;
      // This takes two async hops, the client's sign provider and then EllaNet.requestWords with
      // linkMode from the same params; every failure reports onSubtitleErr on the main thread.
      mEllaSign.getSign(params.getString("bookCode"), new IEllaSign.SignCallBack() {
        @Override
        public void onGetSign(String sign) {
          EllaNet.requestWords(activity, params.getInt("linkMode"), sign, joinedWords.toString(),
              new ICallback() {
                @Override
                public void onSuccess(JSONObject object) {
                  // data is read as a flat array of words in which "#" entries end sentences.
                  JSONArray words = object.optJSONArray("data");
                  if (words == null) {
                    mainHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        if (readerUse != null) {
                          readerUse.onSubtitleErr("server err,data is null");
                        }
                      }
                    });
                    return;
                  }
                  List<Sentence> sentences = new ArrayList<>();
                  Sentence sentence = new Sentence();
                  List<String> wordList = new ArrayList<>();
                  // Splits on "#": ["ab", "c", "#", "d", "#"] yields [ab, c] and [d]. Words after
                  // the last "#" are dropped, and two "#" in a row produce an empty sentence.
                  for (int i = 0; i < words.length(); i++) {
                    if (!"#".equals(words.optString(i))) {
                      wordList.add(words.optString(i));
                    } else {
                      sentence.wordList = wordList;
                      sentences.add(sentence);
                      wordList = new ArrayList<>();
                      sentence = new Sentence();
                    }
                  }
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      if (readerUse != null) {
                        readerUse.onSubtitleSentence(sentences);
                      }
                    }
                  });
                }

                @Override
                public void onError(String errCode, final String msg) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      if (readerUse != null) {
                        readerUse.onSubtitleErr("response err,msg=" + msg);
                      }
                    }
                  });
                }
              });
        }

        @Override
        public void onErr(final String msg) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              if (readerUse != null) {
                readerUse.onSubtitleErr("get sign err msg=" + msg);
              }
            }
          });
        }
      });
      return;
    }
    // With no Chinese sentence, the splitter's list is posted unchanged.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onSubtitleSentence(mSentences);
        }
      }
    });
  }

  /**
   * The flag is inverted: a visible page button reports onMediaPlay(false) and a hidden one
   * onMediaPlay(true).
   */
  @Override
  public void bookPageButtonVisible(boolean isButtonVisible) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onMediaPlay(!isButtonVisible);
        }
      }
    });
  }

  String getBookMode() {
    return bookMode;
  }

  IEllaReaderUse getReaderUse() {
    return readerUse;
  }

  Bundle getBookParams() {
    return bookParams;
  }

  /**
   * Returns the sorted array itself, unlike the delegate's getSupportedReadMode, which returns a
   * copy.
   */
  int[] getSupportedReadModes() {
    return supportedReadModes;
  }

  /**
   * 在init之后调用
   *
   * @param hudRootView SDK提供的view容器
   * @return 控制view
   */
  @Override
  public View getHudView(ViewGroup hudRootView) {
    // Without setReaderActivity and init, no views are added, tts is not created here and the
    // viewer gets no HUD.
    final Activity activity = readerActivity;
    if (activity == null || readerUse == null) {
      return null;
    }
    ReaderUtils.log("EllaReaderControl", "mEllaReaderUser=" + readerUse);
    final Context context = hudRootView.getContext();
    final View controlView = readerUse.genControlView(context);
    // The control view fills the container and is kept for onLoadComplete; if the client returns
    // null, the field is not touched.
    if (controlView != null) {
      hudRootView
          .addView(controlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      this.controlView = controlView;
    }

    // Built from the activity rather than the container's context, added hidden, and added after
    // the control view so it draws above it.
    final View loadingView = readerUse.genLoadingView(activity);
    if (loadingView != null) {
      loadingView.setVisibility(View.GONE);
      hudRootView
          .addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
    }
    // A new EllaTTs is built on each HUD build; exitReader releases it.
    tts = new EllaTTs(readerUse, readerUse.getSubtitleDeaconConfig());
    return this.controlView;
  }

  /**
   * Goes through the proxy, so it returns 0 until readerReady is true.
   */
  int getReadMode() {
    return controlProxy.getReadMode();
  }

  String getReadType() {
    return readType;
  }

  /**
   * Called by the viewer and by restoreInstance. The flag is set at once, so delegate calls see it
   * immediately, while the client hears about it later on the main thread.
   */
  @Override
  public void isViewerReady(final boolean isViewerReady) {
    this.viewerReady = isViewerReady;
    ReaderUtils.log("EllaReaderControl", "isHandlerReady:" + this.viewerReady);
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onViewerReady(isViewerReady);
        }
      }
    });
    if (viewerReady) {
      // Progress is reported only when the viewer's page differs from the cached one. For example,
      // cached 0 with the viewer on 1 reports (bookCode, 1, total) and marks auto play; an
      // unchanged page reports nothing.
      if (currentPage != QuanoZoViewer.getCurrentPage()) {
        currentPage = QuanoZoViewer.getCurrentPage();
        if (totalPages == 0) {
          totalPages = QuanoZoViewer.getBookPages();
        }
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (readerUse != null) {
              // bookParams is read when the post runs, not when it was queued.
              readerUse.onProgressChanged(bookParams.getString("bookCode"), currentPage, totalPages);
              updateAutoPlay(currentPage, false);
            }
          }
        });
      }
    }
  }

  boolean isRenderReady() {
    return viewerReady;
  }

  @Override
  public void onAutoPageDown(final int pageIndex) {
    ReaderUtils.log("EllaReaderControl", "pageIndex=" + pageIndex);
    // Delayed 500 ms before the client hears about it; reset() cancels it if the reader closes
    // first.
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onAutoPageDown(pageIndex);
        }
      }
    }, 500L);
  }

  @Override
  public void onBookDownloadFinish() {
    ReaderUtils.log("EllaReaderControl", "onBookDownloadFinish");
  }

  @Override
  public void onBookDownloadProgress(float progress) {
    ReaderUtils.log("EllaReaderControl", "onBookDownloadProgress");
  }

  @Override
  public void onBookEnd() {
    // Forwarded only in play mode 1, the code mapped from BOOK_READ; in other modes the end of the
    // book is not reported.
    if (QuanoZoViewer.getBookPlayMode() == 1) {
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (readerUse != null) {
            readerUse.onBookEnd();
          }
        }
      }, 500L);
    }
  }

  @Override
  public void onClassModeEnd() {
    ReaderUtils.log("EllaReaderControl", "onClassModeEnd");
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onClassModeEnd();
          // After telling the client, advances one page unless the current page equals the page
          // count.
          if (QuanoZoViewer.getCurrentPage() != QuanoZoViewer.getBookPages()) {
            QuanoZoViewer.pageDown();
          }
        }
      }
    });
  }

  @Override
  public void onClassModeResult(final String[] result) {
    ReaderUtils.log("EllaReaderControl", Arrays.toString(result));
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          // Null or empty input reports an empty array. Otherwise each entry is parsed as JSON,
          // and missing keys become 0 or an empty string through optInt and optString.
          if (result == null || result.length == 0) {
            readerUse.onClassModeResult(new QuestResult[0]);
          } else {
            int count = result.length;
            QuestResult[] results = new QuestResult[count];
            for (int i = 0; i < count; i++) {
              try {
                JSONObject jsonObject = new JSONObject(result[i]);
                QuestResult questResult = new QuestResult();
                questResult.setPageId(jsonObject.optInt("pageid"));
                questResult.setQuestionId(jsonObject.optInt("questionid"));
                questResult.setResult(jsonObject.optString("result"));
                questResult.setTimeOutNumber(jsonObject.optInt("timeoutnumber"));
                questResult.setWrongNumber(jsonObject.optInt("wrongnumber"));
                results[i] = questResult;
              } catch (JSONException e) {
                // One bad result reports an empty set once, and nothing more.
                readerUse.onClassModeResult(new QuestResult[0]);
                e.printStackTrace();
                return;
              }
            }
            readerUse.onClassModeResult(results);
          }
        }
      }
    });
  }

  @Override
  public void onControllDeaconPlay() {
    ReaderUtils.log("EllaReaderControl", "onControlDeaconPlay");
    // Stops subtitle speech; like dispatchSentences, this needs tts from getHudView.
    tts.stop();
  }

  @Override
  public void onMemoryOverflow() {
    ReaderUtils.log("EllaReaderControl", "onMemoryOverflow");
  }

  @Override
  public void onPageEnd(final int pageIndex) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onPageEnd(pageIndex);
        }
      }
    });

    ReaderUtils.log("EllaReaderControl", "onPageEnd");
  }

  @Override
  public void onPageStateNotice(int curpage, int state) {
    ReaderUtils.log("EllaReaderControl", "onPageStateNotice");
  }

  @Override
  public void onStateCodeNotice(int state) {
    ReaderUtils.log("EllaReaderControl", "onStateCodeNotice=" + state);
    // Unlisted codes are only logged. Codes 3, 6 and 7 close the reader and reset through
    // notifyError, 11 and 12 call loadingBook and loadingSuccess, and 13 calls onTryEnd.
    switch (state) {
      case 0:
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (readerUse != null) {
              readerUse.onReaderSuccess();
              // readerReady is set before onControllerReady so the client's first calls on the
              // proxy reach the delegate instead of getting defaults; it is set only while a
              // client is present.
              readerReady = true;
              readerUse.onControllerReady(controlProxy);
            }
          }
        });

        break;
      case 3:
        notifyError(10410, "书籍解析内容为空", true);
        break;
      case 6:
        notifyError(1044, "书籍解压失败", true);
        break;
      case 7:
        notifyError(1045, "书籍md5校验失败", true);
        break;
      case 13:
        mainHandler.post(new Runnable() {
          @Override public void run() {
            if (readerUse != null) {
              readerUse.onTryEnd();
            }
          }
        });
        break;
      case 11:
        mainHandler.post(new Runnable() {
          @Override public void run() {
            if (readerUse != null) {
              readerUse.loadingBook();
            }
          }
        });
        break;
      case 12:
        mainHandler.post(new Runnable() {
          @Override public void run() {
            if (readerUse != null) {
              readerUse.loadingSuccess();
            }
          }
        });
        break;
    }
  }

  @Override
  public void onSubtitleDeacon(String text) {
    ReaderUtils.log("EllaReaderControl", text);
    // Only non-empty text is spoken, and only while a reader activity is attached, so reset()
    // silences late callbacks.
    if (!TextUtils.isEmpty(text) && readerActivity != null) {
      tts.speak(text);
    }
  }

  @Override
  public void onSubtitleSelect(Object[] subtitles) {
    // onSubtitleStart is queued first; the sentences follow through dispatchSentences, possibly
    // after a network round trip.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onSubtitleStart();
        }
      }
    });
    ReaderUtils.log("EllaReaderControl", Arrays.toString(subtitles));
    List<Sentence> mSentences = SentenceSplitUtils.splitSelected(subtitles);
    dispatchSentences(mSentences);
  }

  @Override
  public void onSubtitleSplit(int segmentID, int sentenceID, Object[] subtitles, String soundFile) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onSubtitleStart();
        }
      }
    });
    ReaderUtils.log("EllaReaderControl",
        "segmentID=" + segmentID + " sentenceID=" + sentenceID + " " + Arrays.toString(subtitles)
            + " soundFile=" + soundFile);
    // Segmented subtitles use splitSegmented; segmentID, sentenceID and soundFile are only logged.
    List<Sentence> mSentences = SentenceSplitUtils.splitSegmented(subtitles);
    dispatchSentences(mSentences);
  }

  @Override
  public void onTipsEnable(final boolean enable) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onTipsEnable(enable);
        }
      }
    });
    ReaderUtils.log("EllaReaderControl", "onTipsEnable");
  }

  @Override
  public void onTipsShow(final boolean isShow) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (readerUse != null) {
          readerUse.onTipsShow(isShow);
        }
      }
    });
    ReaderUtils.log("EllaReaderControl", "onTipsShow");
  }

  /**
   * @param code 0=加载完成 5=释放音频焦点 6=请求音频焦点
   */
  @Override
  public void onViewerNotice(int code) {
    // Other codes are ignored. Audio focus uses readerActivity's application context and is
    // skipped once readerActivity is cleared.
    if (code == 0) {
      ReaderUtils.log("EllaReaderControl", "onViewerNotice success, start checkNetwork");
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (readerUse != null) {
            // controlView is null when the client gave no control view or getHudView returned
            // early.
            readerUse.onLoadComplete(controlView);
          }
        }
      });
    } else if (code == 6) {
      if (readerActivity != null) {
        requestAudioFocus(readerActivity.getApplicationContext());
      }
    } else if (code == 5) {
      if (readerActivity != null) {
        abandonAudioFocus(readerActivity.getApplicationContext());
      }
    }
  }

  @Override
  public void onViewerReadPermissionNotice(int type, String response) {
    ReaderUtils.log("EllaReaderControl", "onViewerReadPermissionNotice type=" + type + ", response=" + response);
    EllaReaderApi.getInstance().setRequesting(false);
    // readType 为空表示首次启动
    final boolean reset = TextUtils.isEmpty(readType);
    switch (type) {
      case 11:

        try {
          JSONObject jsonObject = new JSONObject(response);

          JSONObject responseData = jsonObject.optJSONObject("data");
          if (responseData != null) {
            // Matched by substring, so a bookMode containing both BOOK_PLAY and BOOK_CLASS gives
            // modes 0 and 5; unknown names add nothing.
            bookMode = responseData.optString("bookMode", "");
            readType = responseData.optString("readType");
            List<Integer> readModes = new ArrayList<>();
            if (bookMode.contains("BOOK_PLAY")) {
              readModes.add(0);
            }
            if (bookMode.contains("BOOK_READ")) {
              readModes.add(1);
            }
            if (bookMode.contains("BOOK_SELF_STUDY")) {
              readModes.add(4);
            }
            if (bookMode.contains("BOOK_CLASS")) {
              readModes.add(5);
            }
            if (bookMode.contains("BOOK_PARENTING")) {
              readModes.add(3);
            }
            // Sorted because binarySearch here and in setReadMode needs ascending order:
            // BOOK_SELF_STUDY plus BOOK_PARENTING is collected as [4, 3] and becomes [3, 4].
            supportedReadModes = new int[readModes.size()];
            for (int i = 0; i < readModes.size(); i++) {
              supportedReadModes[i] = readModes.get(i);
            }
            Arrays.sort(supportedReadModes);
            // The mode requested in init's params must be among them, or the reader closes with
            // 10411. Without "data", this check is skipped and supportedReadModes keeps its
            // earlier value.
            if (Arrays.binarySearch(supportedReadModes, bookParams.getInt("bookPlayMode")) < 0) {
              notifyError(10411, "暂不支持此阅读模式", true);
              return;
            }
          }

          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              if (readerUse != null) {
                // Only the first answer opens EllaReaderActivity; later answers just call
                // onSuccess.
                if (reset) {
                  if (pendingActivity != null) {
                    Intent intent = new Intent(pendingActivity, EllaReaderActivity.class);
                    if (pendingActivity instanceof Activity) {
                      pendingActivity.startActivity(intent);
                      pendingActivity.overridePendingTransition(0, 0);
                    } else {
                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      pendingActivity.startActivity(intent);
                    }
                    pendingActivity = null;
                  } else {
                    ReaderUtils.logError("Reader", "activity is null");
                    // With no launching activity, the application context is used, and it needs
                    // FLAG_ACTIVITY_NEW_TASK to start an activity.
                    Intent intent = new Intent(SaasApp.getContext(), EllaReaderActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SaasApp.getContext().startActivity(intent);
                  }

                }
                readerUse.onSuccess();
              } else {
                // Without a client, the reader is finished, since no one would receive its
                // callbacks.
                ReaderUtils.finishReader();
                Log.e("EllaReaderControl", "IEllaReaderUse should not be null");
                ReaderUtils.logError("EllaReaderControl", "IEllaReaderUse should not be null");
              }
            }
          });
        } catch (final JSONException e) {
          e.printStackTrace();
          // Malformed JSON closes the reader only on the first answer; later answers just report
          // 1046.
          notifyError(1046, "图书数据错误:data=" + response, reset);
        }
        break;
      default:
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // A JSON-looking response is replaced by its parsed message when that is non-empty.
            // The exact timeout text gets 1041, and everything else 1040.
            String errorStr = response;
            if (response != null && response.startsWith("{")) {
              String errorCache = ReaderUtils.parseErrorMessage(response);
              if (!TextUtils.isEmpty(errorCache)) {
                errorStr = errorCache;
              }
            }
            notifyError(TextUtils.equals("联网超时", response) ? 1041 : 1040, errorStr, reset);
          }
        });

        break;
    }

  }

  void exitReader() {
    if (readerUse != null) {
      readerUse.onExit();
    }
    // Must follow onExit, because reset() nulls readerUse. tts survives reset(), so it can still
    // be released; it is null until getHudView has run.
    reset();
    if (tts != null) {
      tts.release();
    }
  }

  void pauseReader() {
    if (readerUse != null) {
      readerUse.onPause();
    }
  }

  /**
   * Restores state from EllaReaderActivity.SaveInstance when the activity is recreated. Both flags
   * must be set before the two proxy calls, or the proxy would return defaults and setReadMode
   * would return false; setReadMode still checks the restored mode list.
   */
  void restoreInstance() {
    readerUse = EllaReaderActivity.SaveInstance.reader;
    readType = EllaReaderActivity.SaveInstance.readTypeCache;
    bookMode = EllaReaderActivity.SaveInstance.bookModeCache;
    bookParams = EllaReaderActivity.SaveInstance.params;
    supportedReadModes = EllaReaderActivity.SaveInstance.modesCache;
    isViewerReady(true);
    readerReady = true;
    controlProxy.resume();
    controlProxy.setReadMode(EllaReaderActivity.SaveInstance.readModeCache);
  }

  void resumeReader() {
    if (readerUse != null) {
      readerUse.onResume();
    }
  }

  void startReader() {
    if (readerUse != null) {
      readerUse.onStart();
    }
  }

  /**
   * The real controller behind the proxy. exit, gotoPage, the two paging methods, pause and
   * setReadMode do nothing until viewerReady; resume, restartCurrentPage, setVolume and the
   * getters call the viewer directly.
   */
  private class EllaReaderDelegate implements IEllaReaderControl {

    @Override
    public void exit() {
      if (!viewerReady) {
        return;
      }
      endBookViewer();
    }

    @Override
    public int getCurrentPage() {
      return QuanoZoViewer.getCurrentPage();
    }

    @Override
    public Map<Integer, String> getPageTypes() {
      return QuanoZoViewer.getPageTypes();
    }

    @Override
    public Map<Integer, Integer> getQuestionQuantity() {
      return QuanoZoViewer.getQuestionQuantity();
    }

    @Override
    public int getReadMode() {
      return QuanoZoViewer.getBookPlayMode();
    }

    @Override
    public Activity getReaderActivity() {
      return readerActivity;
    }

    @Override
    public int[] getSupportedReadMode() {
      // Returns a copy so callers cannot reorder the sorted array that binarySearch depends on.
      // Before any modes are known (no "data" in the permission answer) the list is empty.
      if (supportedReadModes == null) {
        return new int[0];
      }
      return Arrays.copyOf(supportedReadModes, supportedReadModes.length);
    }

    @Override
    public int getTotalPage() {
      return QuanoZoViewer.getBookPages();
    }

    @Override
    public void gotoPage(int page) {
      if (!viewerReady) {
        return;
      }
      QuanoZoViewer.gotoPage(page);
    }

    @Override
    public boolean isInLastPage() {
      return QuanoZoViewer.isLastPage();
    }

    @Override
    public boolean isRenderFinish() {
      return viewerReady;
    }

    /**
     * Steps back one page through pageUp, while nextPage steps forward through pageDown; both
     * return false before the viewer is ready.
     */
    @Override
    public boolean lastPage() {
      if (!viewerReady) {
        return false;
      }

      QuanoZoViewer.pageUp();
      return true;
    }

    @Override
    public boolean nextPage() {
      if (!viewerReady) {
        return false;
      }

      QuanoZoViewer.pageDown();
      return true;
    }

    @Override
    public boolean pause() {
      if (!viewerReady) {
        return false;
      }
      QuanoZoViewer.pause();
      return true;
    }

    @Override
    public void restartCurrentPage() {
      ReaderUtils.log("EllaReaderControl", "restartCurrentPage");
      QuanoZoViewer.restartCurrentPage();
    }

    /**
     * Not gated on viewerReady, and returns true in every case.
     */
    @Override
    public boolean resume() {
      QuanoZoViewer.resume();
      return true;
    }

    /**
     * Returns true when the mode is already active or a switch has begun. It returns false when
     * the viewer is not ready, there is no client, no modes are known, or the mode is unsupported.
     * With [0, 1] while in mode 0, asking for 1 switches and asking for 5 returns false.
     */
    @Override
    public boolean setReadMode(final int readMode) {
      if (!viewerReady) {
        return false;
      }
      if (QuanoZoViewer.getBookPlayMode() == readMode) {
        return true;
      }

      if (readerUse == null) {
        return false;
      }

      if (supportedReadModes == null) {
        return false;
      }

      if (Arrays.binarySearch(supportedReadModes, readMode) < 0) {
        return false;
      }
      // 5 班级模式
      if (readMode == 5) {

        // Class mode needs the microphone, so the switch happens in the grant callback. true is
        // returned before the outcome is known, and on denial the mode stays and only an error is
        // logged.
        PermissionUtils.permission(Manifest.permission.RECORD_AUDIO)
            .callback(new PermissionUtils.FullCallback() {
              @Override
              public void onGranted(List<String> granted) {
                QuanoZoViewer.setBookPlayMode((byte) readMode);
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    readerUse.onReaderModeChanged(readMode);
                  }
                });
                // Passing reset true makes updateAutoPlay return at once, so a mode change never
                // marks auto play.
                updateAutoPlay(currentPage, true);
              }

              @Override
              public void onDenied(List<String> granted, List<String> deniedForever) {
                ReaderUtils.logError("EllaReaderControl", "get permission \"" + Manifest.permission.RECORD_AUDIO + "\" fail");
              }
            }).request();
      } else {
        QuanoZoViewer.setBookPlayMode((byte) readMode);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            readerUse.onReaderModeChanged(readMode);
          }
        });
        updateAutoPlay(currentPage, true);
      }
      return true;
    }

    @Override
    public void setVolume(int volume) {
      ReaderUtils.log("EllaReaderControl", "volume=" + volume);
      QuanoZoViewer.setVolume(volume);
    }

    @Override
    public String toString() {
      return "EllaReaderDelegate";
    }
  }

  /**
   * Holder class: the instance is created once, when getInstance first loads this class.
   */
  private static class ReaderControl2Instance {

    private static final ReaderControl2 instance = new ReaderControl2();
  }
}
