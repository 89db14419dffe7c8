/*
 * Runs one HTTP request on its own thread and reports to a ResponseListener through numbered
 * events (10 start, 11 connecting or upload progress, 13 redirect or HTTP error, 16 cancelled, 17
 * failure, 20 success, 21 finished, 22 no network or bad URL, 23 file name). run first calls
 * checkNetwork, which picks direct or carrier-proxy access once and caches the choice in the
 * static connectionMode. It then makes up to three attempts, each guarded by a TimeoutTask.
 * Redirects swap url without using up an attempt, and handleResponse stores cookies and reads the
 * body into responseBody. Every path ends by removing the loader from TaskQueue and sending 21.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

public final class ResponseLoader implements Runnable {
	/** User-Agent 请求头. */
	public static String userAgent = "SonyEricsson K790c";
	/** Common query string */
	private static String commonQuery = null;
	/** 当前采用的联接模式, 0: 未知; 1: CMWAP 代理; 2: CMNET. */
	public static int connectionMode = 0;
	// 开始请求时间
	long startTime = -1;
	/** URL. */
	public String url;
	/** 保存cookies的表. */
	private CookieManager cookieManager = CookieManager.getInstance();
	/** 当前的Http联接. */
	private HttpConnection connection;
	/** referer. */
	private String referer;
	/** HTTP method, 1: GET; 2: POST. */
	private int httpMethod = 1;
	/** Content-Type. */
	public String contentType;
	/** Content-encoding. */
	public String contentEncoding;
	/** 是否已经超时. */
	boolean timedOut = false;
	/** 断点续传的开始位置. */
	private int rangeStart = -1;
	/** 断点续传的结束位置. */
	private int rangeEnd = -1;

	/** Content-Length 返回的实体数据长度. */
	private int contentLength;
	/** POST data. */
	private byte[] postBody;
	/** response body. */
	public byte[] responseBody;
	/** charset. */
	private String charset;
	/** HTTP请求返回代码. */
	private int responseCode = HttpConnection.HTTP_OK;
	/** 重试次数. */
	int retryCount = 0;
	/** 额外构造的HTTP头名字. */
	private String[] headerNames;
	/** 额外构造的HTTP头值. */
	private String[] headerValues;
	/** 额外构造的HTTP Param. */
	private String[] paramNames;
	/** 额外构造的HTTP ParamValue. */
	private String[] paramValues;
	/** 是否异步方式处理HTTP请求. */
	private boolean async = true;
	/** 是否被取消操作. */
	public boolean cancelled = false;
	/** Content-Disposition. */
	private String contentDisposition;
	/**
	 * One Timer per attempt, created just before waiting for the status line; stopTimer cancels it
	 * after the status arrives, in the attempt's finally block, and from TimeoutTask.
	 */
	private Timer timer;
	/**
	 * May be null (the constructor taking postBody always passes null); notifyListener then
	 * reports nothing and returns false.
	 */
	private ResponseListener listener;

	/**
	 * HTTP GET, 不指定URL.
	 * @param filter 响应监听器
	 */
	public ResponseLoader(ResponseListener filter) {
		// Leaves url null, so setUrl or setUrlWithParams must supply one before start, or run ends
		// with event 22 for an invalid protocol.
		this(null, null, 1, null, null, null, null, null, filter, true);
	}

	/**
	 * HTTP GET.
	 * @param url URL地址
	 * @param filter 响应监听器
	 */
	public ResponseLoader(String url, ResponseListener filter) {
		this(url, null, 1, null, null, null, null, null, filter, true);
	}

	/**
	 * HTTP GET, 附带数据, 不设置监听器.
	 * @param url URL地址
	 * @param postBody 请求数据
	 * @param filter 未使用
	 */
	public ResponseLoader(String url, byte[] postBody, ResponseListener filter) {
		// The body is sent only once the method becomes POST, e.g. through setUrlWithParams with
		// non-null names; with no listener this loader reports no events.
		this(url, null, 1, null, null, null, null, postBody, null, true);
	}

	/**
	 * 构造HTTP请求, 请求总是以异步方式执行.
	 * @param url
	 * @param requestCharset 未使用
	 * @param httpMethod 1: GET; 2: POST
	 * @param headerNames
	 * @param headerValues
	 * @param paramNames
	 * @param paramValues
	 * @param postBody
	 * @param filter
	 * @param async 未使用
	 */
	public ResponseLoader(String url, String requestCharset, int httpMethod, String[] headerNames, String[] headerValues, String[] paramNames,
			String[] paramValues, byte[] postBody, ResponseListener filter, boolean async) {
		requestCharset = "-----" + Integer.toHexString((int) System.currentTimeMillis());
		this.url = url;
		this.referer = null;
		this.httpMethod = httpMethod;
		this.headerNames = headerNames;
		this.headerValues = headerValues;
		this.paramNames = paramNames;
		this.paramValues = paramValues;
		this.postBody = postBody;
		this.listener = filter;
		// Always true, so start always runs the request on a new thread whatever the async
		// argument says.
		this.async = true;
	}

	/**
	 * 设置请求URL.
	 * @param url URL地址
	 */
	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Set different params for HTTP afterwards.
	 * @param url
	 * @param paramNames
	 * @param paramValues
	 */
	public final void setUrlWithParams(String url, String[] paramNames, String[] paramValues) {
		this.url = url;
		this.paramNames = paramNames;
		this.paramValues = paramValues;
		// Non-null names switch to POST so run builds the form body from them; null names leave
		// the current method as it was.
		if (paramNames != null) {
			this.httpMethod = 2;
		}
	}

	/**
	 * Start Http request.
	 */
	public final void start() {
		if (async) {
			new Thread(this).start();
		} else {
			run();
		}
	}

	/**
	 * 通知界面.
	 */
	boolean notifyListener(int code, String message) {
		// Listener exceptions are swallowed so a failing listener cannot abort the request, and an
		// OutOfMemoryError triggers a collection; the result is false with no listener or on
		// either failure, else the listener's answer.
		if (listener != null) {
			try {
				return listener.accept(this, code, message);
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}
		return false;
	}

	/**
	 * HTTP请求.
	 */
	public final void run() {
		// 检查网络
		if (!checkNetwork()) {
			// 没网络通知一个断网处理，然后通知运行结束
			notifyListener(22, null);
			// checkNetwork can block for minutes on first use. Without a network the loader is
			// removed from TaskQueue here because the finally block below lies inside the later
			// try and is not reached.
			notifyListener(21, null);
			TaskQueue.getInstance().remove(this);
			return;
		}
		if (url == null || !url.toLowerCase().startsWith("http://")) {
			notifyListener(22, "invalid protocol, need http://");
			notifyListener(21, null);
			TaskQueue.getInstance().remove(this);
			return;
		}
		final String httpScheme = "http://";
		try {
			// 通知运行开始
			notifyListener(10, null);
			// Each pass is one attempt. A branch that sets retryCount to 3 ends the loop after the
			// pass; otherwise the next attempt follows after 500 ms, so there are at most three
			// attempts unless redirects give attempts back.
			while (!cancelled) {
				// 追加公共查询参数
				String url = this.url;
				// The augmented URL lives only in this local, so this.url keeps the caller's form
				// and a retry does not append the common parameters twice; handleResponse and
				// relative Location resolution use this.url, while cookies from a redirect
				// response are stored under this local.
				if (url != null) {
					String lowerCaseUrl = url.toLowerCase();
					if (lowerCaseUrl.startsWith("http://home.example") || lowerCaseUrl.startsWith("http://users.example")
							|| lowerCaseUrl.startsWith("http://portal.example")) {
						// 如果是项目内部的服务，追加公共查询参数
						if (commonQuery == null) {
							// Built once and cached in the static field, so later changes to
							// AppConfig values or the canvas size are not picked up; only the user
							// agent value is URL-encoded.
							commonQuery = new StringBuffer().append("_idtype=").append(AppConfig.pageTurnMode).append("&_from=")
									.append(AppConfig.configVersion).append("&_aid=").append(AppConfig.anyviewId).append("&_ver=")
									.append(AppConfig.appVersion).append("&_ua=").append(UrlUtil.urlEncode(DeviceInfo.userAgent, true))
									.append("&_width=").append(Navigator.canvasWidth).append("&_height=").append(Navigator.canvasHeight)
									.toString();
						}
						int index = url.indexOf("?");
						if (index < 0) {
							url = url + "?";
						}
						if (url.indexOf('=') > 0) {
							url = url + "&";
						}
						url = url + commonQuery;
					}
				}
				timedOut = false;
				retryCount++;
				// When UrlResolver.isMediaFile accepts the URL, nothing is downloaded: the name
				// between the last '/' and any '?' goes out as event 23 (.../m/song.mp3?a=1 gives
				// song.mp3), and retryCount 3 ends the loop.
				if (UrlResolver.isMediaFile(url)) {
					// 得到多媒体文件名
					int index = url.lastIndexOf('/');
					if (index >= 0) {
						// 去掉?及其后面的参数
						String fileName = url.substring(index + 1);
						index = fileName.indexOf('?');
						if (index >= 0) {
							fileName = fileName.substring(0, index);
						}
						notifyListener(23, fileName);
					}
					// 不进行下载
					retryCount = 3;
				} else {
					try {
						int index;
						final String proxy = "10.0.0.172"; // CMWAP 代理服务器
						final int port = 80;
						String hostName = null;
						String requestUrl = "/";
						// 截取请求的主机名和请求URL
						index = url.indexOf('/', httpScheme.length());
						if (index < 0) {
							index = url.indexOf('?');
						}
						if (index > 0) {
							// 截取主机名
							hostName = url.substring(httpScheme.length(), index);
							// 截取URL
							if (index < url.length() - 1) {
								requestUrl = url.substring(index);
							}
						} else {
							hostName = url.substring(httpScheme.length());
						}
						// Proxy mode sends the request to the carrier proxy on port 80 with the
						// original path, and X-Online-Host names the real host; a path of ?x=1
						// gets a '/' put in front. Mode 2 connects straight to the URL.
						if (connectionMode == 1) {
							StringBuffer urlBuffer = new StringBuffer();
							urlBuffer.append(httpScheme);
							urlBuffer.append(new StringBuffer().append(proxy).append(":").append(port).toString());
							if (requestUrl.charAt(0) != '/') {
								urlBuffer.append('/');
							}
							urlBuffer.append(requestUrl);
							String proxyUrl = urlBuffer.toString();
							// 联接代理服务器
							connection = (HttpConnection) Connector.open(proxyUrl, Connector.READ_WRITE, true);
							// 设置真正要访问的主机
							connection.setRequestProperty("X-Online-Host", hostName);
							if (AppConfig.debugMode >= 2) {
								LogWriter.log(new StringBuffer().append("request:").append(proxyUrl).toString());
								LogWriter.log(new StringBuffer().append("X-Online-Host:").append(hostName).toString());
							}
						} else {
							// 直接联接
							if (url.startsWith("https://")) {
								if (httpMethod == 2) {
									connection = (HttpsConnection) Connector.open(url, Connector.READ_WRITE, true);
								} else {
									connection = (HttpsConnection) Connector.open(url, Connector.READ, true);
								}
							} else {
								if (httpMethod == 2) {
									connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
								} else {
									connection = (HttpConnection) Connector.open(url, Connector.READ, true);
								}
							}
							if (AppConfig.debugMode >= 2) {
								LogWriter.log(new StringBuffer().append("request:").append(url).toString());
							}
						}
						// 通知正在联接
						notifyListener(11, null);
						if (AppConfig.debugMode >= 2) {
							LogWriter.log(new StringBuffer().append("http method: ").append(httpMethod).toString());
						}
						// POST always sends a form-urlencoded Content-Type. A postBody given by
						// the caller goes out as it is; otherwise the body is built from the
						// parameters, each pair prefixed with & and its value URL-encoded,
						// skipping empty names and null values: names a,b with values 1,null give
						// &a=1.
						if (httpMethod == 2) {
							// 设置POST参数
							connection.setRequestMethod(HttpConnection.POST);
							if (this.postBody != null) {
								connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							} else {
								connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
								// 把POST参数集合拼装成BODY
								final StringBuffer postBuffer = new StringBuffer();
								if (paramNames != null && paramValues != null) {
									for (int i = 0; i < paramNames.length; i++) {
										if (!"".equals(paramNames[i]) && null != paramValues[i]) {
											postBuffer.append("&").append(paramNames[i]).append("=")
													.append(UrlUtil.urlEncode(paramValues[i], true));
										}
									}
								}
								// 转换成字节数组
								try {
									// The built body is kept in postBody, so a retry sends the
									// same bytes without rebuilding; Content-Length is set only on
									// this path.
									postBody = postBuffer.toString().getBytes("UTF-8");
									connection.setRequestProperty("Content-Length", Integer.toString(this.postBody.length));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
						// 断点续传范围
						if (rangeStart > 0) {
							// A Range header is sent only when rangeStart is positive: start 100
							// with no end gives bytes=100-, and with end 199 gives bytes=100-199.
							if (rangeEnd < 0) {
								connection.setRequestProperty("RANGE", new StringBuffer().append("bytes=").append(rangeStart).append("-")
										.toString());
							} else {
								connection.setRequestProperty("RANGE", new StringBuffer().append("bytes=").append(rangeStart).append("-")
										.append(rangeEnd).toString());
							}
						}
						connection.setRequestProperty("User-Agent", userAgent);
						connection.setRequestProperty("Connection", "close");
						if (userAgent.length() > 0) {
						}
						// Through the proxy the request advertises WAP and XHTML types and gzip;
						// direct requests accept anything. handleResponse unpacks gzip in either
						// mode.
						if (connectionMode == 1) {
							connection.setRequestProperty("Accept",
									"text/vnd.wap.wml;q=0.9,application/vnd.wap.xhtml+xml;q=0.6,application/xhtml+xml;q=0.6,text/html;q=0.6,image/*;q=0.6,voyager1234535796;q=0.6,*/*;q=0.1");
							connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
						} else {
							connection.setRequestProperty("Accept", "*/*");
							connection.setRequestProperty("Accept-Charset", "*");
						}
						// 设置Cookie
						String cookieHeader = cookieManager.getCookieHeader(url);
						// Cookies come from the shared CookieManager, looked up by the augmented
						// URL; no Cookie header is sent when it returns null.
						if (cookieHeader != null) {
							connection.setRequestProperty("Cookie", cookieHeader);
							if (cookieHeader.length() > 0) {
							}
							if (AppConfig.debugMode >= 2) {
								LogWriter.log(new StringBuffer().append("cookie length: ").append(cookieHeader.length()).toString());
							}
						}
						// 设置Referer
						if (referer != null) {
							connection.setRequestProperty("Referer", referer);
							if (referer.length() > 0) {
							}
							if (AppConfig.debugMode >= 2) {
								LogWriter.log(new StringBuffer().append("referer: ").append(referer).toString());
							}
						}
						// 设置其他头信息
						if (headerNames != null && headerValues != null && headerNames.length == headerValues.length) {
							for (int i = 0; i < headerNames.length; i++) {
								if (null != headerNames[i] && null != headerValues[i]) {
									connection.setRequestProperty(headerNames[i], headerValues[i]);
								}
							}
						}
						// The body goes out in 2 KB chunks, each followed by event 11 with
						// sent/total: 5000 bytes report 2048/5000, 4096/5000, 5000/5000. A cancel
						// stops the upload between chunks.
						if (httpMethod == 2) {
							if (this.postBody != null) {
								DataOutputStream outputStream = connection.openDataOutputStream();
								int totalBytes = postBody.length;
								int offset = 0;
								while (offset < totalBytes && !cancelled) {
									int toSend = Math.min(totalBytes - offset, 2 * 1024);
									outputStream.write(this.postBody, offset, toSend);
									offset += toSend;
									notifyListener(11, offset + "/" + totalBytes);
								}
							}
						}
						// 超时检查定时器
						startTime = System.currentTimeMillis();
						// The first check runs 10 s after the request is sent and then every 10 s;
						// TimeoutTask acts only after 45 s, so a hung request is flagged at about
						// the 50 s check. getResponseCode keeps blocking regardless, and timedOut
						// only makes the code below ignore its result.
						timer = new Timer();
						timer.schedule(new TimeoutTask(this), 10 * 1000, 1000 * 10);
						// 等待响应
						responseCode = connection.getResponseCode();
						// 取消超时检查
						stopTimer();
						// After a timeout, TimeoutTask has already set retryCount to 3 and
						// reported 19 and 21, so the response is dropped and the loop ends.
						if (!timedOut) {
							if (cancelled) {
								retryCount = 3;
								notifyListener(16, null);
							} else {
								if (AppConfig.debugMode >= 2) {
									LogWriter.log(new StringBuffer().append("response code: ").append(responseCode).toString());
								}
								// 2xx codes end the loop and read the body. 404 and unlisted codes
								// also read it but finish with 17. 401 leaves retryCount alone and
								// is retried. 408 reports 17 without reading the body.
								switch (responseCode) {
								case HttpConnection.HTTP_OK:
								case HttpConnection.HTTP_ACCEPTED:
								case HttpConnection.HTTP_CREATED:
								case HttpConnection.HTTP_NOT_AUTHORITATIVE:
								case HttpConnection.HTTP_NO_CONTENT:
								case HttpConnection.HTTP_RESET:
								case HttpConnection.HTTP_PARTIAL:
									retryCount = 3;
									// 正常处理
									handleResponse();
									break;
								case HttpConnection.HTTP_MOVED_PERM:
								case HttpConnection.HTTP_MOVED_TEMP:
								case HttpConnection.HTTP_SEE_OTHER:
								case HttpConnection.HTTP_TEMP_REDIRECT:
									String redirectUrl = getRedirectUrl();
									// Cookies set on the redirect response are saved under the URL
									// that produced it before url moves on.
									storeCookies(url);
									if (redirectUrl != null) {
										notifyListener(13, redirectUrl);
										// 更换URL和HTTP Method
										this.url = redirectUrl;
										httpMethod = 1;
										// Gives the attempt back: retryCount 1 drops to 0 here and
										// returns to 1 on the next pass, so redirects alone never
										// reach the limit of three.
										if (retryCount > 0) {
											retryCount--;
										}
									} else {
										notifyListener(13, "HTTP_MOVE_ERROR");
										retryCount = 3;
									}
									break;
								case HttpConnection.HTTP_NOT_FOUND:
									notifyListener(13, "HTTP_NOT_FOUND");
									retryCount = 3;
									handleResponse();
									break;
								case HttpConnection.HTTP_UNAUTHORIZED:
									// 需要认证信息，不做处理
									break;
								case HttpConnection.HTTP_CLIENT_TIMEOUT:
									retryCount = 3;
									// 远程服务超时
									notifyListener(17, "HTTP_CLIENT_TIMEOUT");
									break;
								default:
									// 其他均按照错误信息处理
									notifyListener(13, "HTTP_UNKONW_ERROR");
									retryCount = 3;
									handleResponse();
									break;
								}
							}
						}
					} catch (SecurityException exc) {
						// Security and argument errors end the loop at once. Connection, I/O and
						// other exceptions only report 17, so another attempt follows. Errors
						// thrown by handleResponse arrive after retryCount was set to 3, so a
						// failed body read is not retried.
						retryCount = 3;
						notifyListener(17, exc.getMessage());
					} catch (IllegalArgumentException exc) {
						retryCount = 3;
						notifyListener(17, exc.getMessage());
					} catch (ConnectionNotFoundException exc) {
						notifyListener(17, exc.getMessage());
					} catch (IOException exc) {
						notifyListener(17, exc.getMessage());
					} catch (Exception ex) {
						notifyListener(17, ex.getMessage());
					} finally {
						stopTimer();
						closeQuietly(connection);
					}
				}
				if (cancelled) {
					break;
				} else if (retryCount >= 3) {
					break;
				} else {
					// 休眠一会，然后进行下一次尝试
					Thread.sleep(500);
				}
			}
			// Reports 16 when the loop left through cancelled without a timeout; 16 may also have
			// been sent during the attempt.
			if (!timedOut && cancelled) {
				notifyListener(16, null);
			}
		} catch (InterruptedException ex) {
			// The 500 ms sleep between attempts can be interrupted, and that ends the run with 17.
			notifyListener(17, ex.getMessage());
		} catch (Exception ex) {
			notifyListener(17, ex.getMessage());
		} finally {
			// Always runs, so listeners get event 21 and the queue entry is removed even on
			// failure. After a timeout, 21 may be delivered twice. Removed first, so a request a
			// listener makes on 21 for the same URL is not dropped as one still active.
			closeQuietly(connection);
			// 处理队列
			TaskQueue.getInstance().remove(this);
			// 通知运行结束
			notifyListener(21, null);
		}
	}

	/**
	 * Close a HTTP connection.
	 * @param closeableConnection
	 */
	private static void closeQuietly(HttpConnection closeableConnection) {
		// Accepts null, and close failures are ignored so cleanup in a finally block never throws.
		if (closeableConnection != null) {
			try {
				closeableConnection.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Called from run and from TimeoutTask; a second call finds timer null and does nothing.
	 */
	void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 得到重定向URL
	 * @return 完整的URL地址
	 * @throws IOException
	 */
	private String getRedirectUrl() throws IOException {
		// 得到转向地址
		String moveLocation = connection.getHeaderField("Location"); // The target URL
		if (moveLocation == null) {
			moveLocation = connection.getHeaderField("location");
		}
		moveLocation = trimValue(moveLocation);
		// 如果没有得到目的地址，则继续遍历
		if (moveLocation == null) {
			for (int i = 0; i < 50; i++) {
				String key = connection.getHeaderFieldKey(i); // HTTP response headers
				if (key != null) {
					String value = connection.getHeaderField(key);
					if (value == null) {
						moveLocation = null;
					} else {
						int startIndex = value.toLowerCase().indexOf("location:");
						if (startIndex < 0) {
							moveLocation = null;
						} else {
							value = value.substring(startIndex + "location:".length());
							value = value.trim();
							if (value.indexOf('\n') >= 0) {
								value = value.substring(0, value.indexOf('\n'));
							}
							value = value.trim();
							if (value.indexOf('\r') >= 0) {
								value = value.substring(0, value.indexOf('\r'));
							}
							value = value.trim();
							moveLocation = value;
						}
					}
					if (moveLocation != null) {
						break;
					}
				}
			}
		}
		// 转换成完整路径
		if (moveLocation == null) {
			return null;
		} else {
			if (moveLocation.startsWith("http://")) {
				return moveLocation;
			} else {
				// 相对地址转换成绝对地址
				return UrlUtil.resolve(moveLocation, this.url);
			}
		}
	}

	/**
	 * Returns null for null or blank input; otherwise it keeps only the first line, trimmed: "
	 * a=b\r\nX" becomes a=b.
	 */
	private static String trimValue(String val) {
		if (val == null) {
			return null;
		} else {
			val = val.trim();
			if (val.length() == 0) {
				return null;
			}
			if (val.indexOf('\n') >= 0) {
				val = val.substring(0, val.indexOf('\n'));
			}
			val = val.trim();
			if (val.indexOf('\r') >= 0) {
				val = val.substring(0, val.indexOf('\r'));
			}
			val = val.trim();
			return val;
		}
	}

	/**
	 * 读取响应头和响应内容.
	 * @throws IOException
	 */
	private void handleResponse() throws IOException {
		// Sends 15 with the content type and stores cookies. If Content-Disposition names a file,
		// it sends 23 and returns without reading the body or sending 20. Otherwise it sends 15
		// with null, reads the body, and ends with 20 for a 2xx status or 17 otherwise. A cancel
		// seen at any check sends 16 and leaves responseBody unchanged.
		InputStream inputStream = null;
		connection.getLength();
		boolean isGzipped = false;
		// 得到Content-Type
		contentType = trimValue(connection.getHeaderField("Content-Type")); // MIME type
		notifyListener(15, contentType);
		// 分析其中的编码
		charset = null;
		// The charset is the text after the '=' that follows "charset", up to the next ';', so
		// "text/html; charset=UTF-8; x" gives UTF-8. The position is found in a lower-cased copy,
		// but the value is cut from the original so its case is kept.
		if (contentType != null) {
			String lcContentType = contentType.toLowerCase();
			int i = lcContentType.indexOf("charset");
			if (i >= 0) {
				i = lcContentType.indexOf('=', i);
				if (i >= 0) {
					String val = contentType.substring(i + 1).trim();
					int j = val.indexOf(';');
					if (j > 0) {
						val = val.substring(0, j);
					}
					charset = val;
				}
			}
		}
		// 得到返回长度
		String len = connection.getHeaderField("Content-Length");
		// Stays -1 when the header is missing or not a number, since parseInt then throws.
		contentLength = -1;
		try {
			int i = Integer.parseInt(len);
			contentLength = i;
		} catch (Exception e) {
		}
		// 得到返回内容的编码方式
		contentEncoding = connection.getHeaderField("Content-Encoding");
		// Any Content-Encoding containing gzip wraps the stream in GzipInputStream, so
		// responseBody holds the unpacked bytes.
		if (contentEncoding != null && (contentEncoding.indexOf("gzip") >= 0)) {
			isGzipped = true;
		}
		if (AppConfig.debugMode >= 2) {
			LogWriter.log(new StringBuffer().append("Content-Type:").append(contentType).append(", charset: ").append(charset)
					.append(", content len: ").append(contentLength).append(", content encoding: ").append(contentEncoding)
					.append(", gzip: ").append(isGzipped).toString());
		}
		// 保存Cookie
		storeCookies(url);
		// 获取 Content-Disposition
		contentDisposition = connection.getHeaderField("Content-disposition");
		if (contentDisposition == null) {
			contentDisposition = connection.getHeaderField("Contentdisposition");
		}
		// Everything after filename=, including quotes and any further parameters, goes out as
		// event 23, and the body is not read.
		if (contentDisposition != null) {
			int index = contentDisposition.indexOf("filename=");
			if (index >= 0) {
				// 截取文件名
				try {
					notifyListener(23, contentDisposition.substring(index + "filename=".length()));
					return;
				} catch (Exception ex) {
				}
			}
		}
		notifyListener(15, null);
		byte[] buffer = new byte[512];
		int bytesRead = 0;
		if (cancelled) {
			notifyListener(16, null);
			return;
		}
		// 读取返回内容
		inputStream = connection.openInputStream();
		if (isGzipped) {
			inputStream = new GzipInputStream(inputStream);
		}
		ByteArrayOutputStream outputStream = null;
		try {
			outputStream = new ByteArrayOutputStream();
			do {
				bytesRead = inputStream.read(buffer);
				// Cancellation is checked after every 512-byte read, so a cancel stops the
				// download within one chunk; the finally block still closes both streams.
				if (cancelled) {
					notifyListener(16, null);
					return;
				} else {
					if (bytesRead > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
				}
				if (outputStream.size() >= 2 * 1024 && listener != null) {
					// 超过2K则通知界面
					notifyStream(outputStream);
				}
			} while (bytesRead >= 0);
			if (outputStream.size() > 0) {
				notifyStream(outputStream);
			}
		} catch (Exception exc) {
			// A read that fails midway is a failed request (17 from run), not a short success.
			exc.printStackTrace();
			throw new IOException(exc.getMessage());
		} finally {
			try {
				inputStream.close();
			} catch (Exception exc) {
			}
			try {
				outputStream.close();
			} catch (Exception exc) {
			}
		}
		if (cancelled) {
			notifyListener(16, null);
		} else {
			responseBody = outputStream.toByteArray();
			// A 404 or other error body is still kept in responseBody before event 17, so the
			// listener can read it.
			if (responseCode >= HttpConnection.HTTP_OK && responseCode < HttpConnection.HTTP_MULT_CHOICE) {
				notifyListener(20, null);
			} else {
				// 错误内容
				notifyListener(17, null);
			}
		}
	}

	private void notifyStream(ByteArrayOutputStream outputStream) {
		if (listener != null) {
			try {
				@SuppressWarnings("unused")
				byte[] bbuf = outputStream.toByteArray();
			} catch (Exception ex) {
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}
	}

	/**
	 * 保存Cookie中的信息
	 * @param referer 请求的URL
	 * @throws IOException
	 */
	private void storeCookies(String referer) throws IOException {
		// Scans header indexes 0 to 49 and passes each Set-Cookie value, matched
		// case-insensitively and cut to its first line, to CookieManager under the given URL;
		// indexes without a key are skipped, and headers past index 49 are not seen.
		for (int i = 0; i < 50; i++) {
			String key = connection.getHeaderFieldKey(i); // HTTP response headers
			if (key != null) {
				String value = connection.getHeaderField(i);
				if (key.toLowerCase().equals("set-cookie")) {
					value = trimValue(value);
					cookieManager.setCookie(referer, value);
				}
			}
		}
	}

	/**
	 * Check network.
	 * @return 网络是否可用
	 */
	private static synchronized boolean checkNetwork() {
		// Static and synchronized, so concurrent loaders share one detection and later callers see
		// the cached mode. Stages run in order (socket probe up to 120 s, CmwapDetector up to 45
		// s, CmnetDetector up to 60 s), each only while connectionMode is still 0, and a wait ends
		// early when its detector notifies. At worst a request waits 225 s and gets false, and the
		// next call probes again.
		if (connectionMode != 0) {
			// 已经确定联接模式
			return true;
		}
		// 1. 通过Socket探测CMNET
		Object lock = new Object();
		// 等待探测线程探测返回 (started holding the lock, so its notify comes after this wait starts)
		synchronized (lock) {
			new ConnectivityProbe(lock).start();
			try {
				// wait releases the lock and returns on notify or after 120 s; ConnectivityProbe
				// notifies even when its request fails, so a failed probe does not hold the caller
				// for the full time.
				lock.wait(120000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 如果是CMNET，则认为网络畅通
		if (connectionMode != 0) {
			return true;
		}
		// 2.2 判断CMWAP
		// 等待线程探测返回
		synchronized (lock) {
			new CmwapDetector(lock).start();
			try {
				lock.wait(45000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (connectionMode != 0) {
			return true;
		}
		// 2.3 判断是否是cmnet
		// 等待线程探测
		synchronized (lock) {
			new CmnetDetector(lock).start();
			try {
				lock.wait(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (connectionMode != 0) {
			return true;
		}
		// 3. 网络断开
		return false;
	}
}
