/*
 * Fetches text from servers and images into a local file cache, and trims that cache.
 * Connect_Server first checks connectivity with Connect_Network. It then sends a form-encoded GET
 * or POST through one client kept in Manager_Static.HTTP_CLIENT, which getThreadSafeClient creates
 * on first use, and returns either the body or one of Manager_Static's error strings.
 * Download_Bitmap resolves a cache file under getDownloadPath and tries to decode it with
 * SafeDecodeBitmapFile; only when that fails does it download the URL with its own client, write
 * the file and decode again. The two ManageFileCache overloads trim that directory by file count
 * or by file age.
 */
package com.veldevik.lib.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veldevik.lib.object.Data_Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Manager_Net{

	/**
	 * The single shared instance: getInstance creates it on the first call and returns the same
	 * object after that.
	 */
	private static Manager_Net mNetInstance = null;
	
	/**
	 * Each size is a target edge length in pixels for SafeDecodeBitmapFile. The _ERROR value is
	 * the smaller target used after an OutOfMemoryError, and the _S pair replaces the first pair
	 * when Download_Bitmap is asked for a small image.
	 */
	final int IMAGE_MAX_SIZE		= 1024; // 이미지의 가로/세로 최대 크기 변경가능
	final int IMAGE_MAX_SIZE_ERROR	= 512;
	final int IMAGE_MAX_SIZE_S 		= 256; // 이미지의 가로/세로 최대 크기 변경가능
	final int IMAGE_MAX_SIZE_S_ERROR = 128;
	
	public static Manager_Net getInstance(){
		if(mNetInstance == null){
			mNetInstance = new Manager_Net();
		}
		return mNetInstance;
	}

	/**
	 * Builds a new client on each call, with a pooled connection manager so one instance can serve
	 * several threads. It uses plain HTTP on port 80 and SSL on port 443, 30-second connect and
	 * read timeouts, at most 30 connections in total and per route, and no Expect: 100-continue
	 * handshake.
	 */
	public DefaultHttpClient getThreadSafeClient() {
		 
		SchemeRegistry		schemeRegistry 	= new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				
		HttpParams 			basicParams	= new BasicHttpParams();
		basicParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
		basicParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
		basicParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		basicParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
		basicParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);		
		HttpProtocolParams.setVersion(basicParams, HttpVersion.HTTP_1_1);
		
		ClientConnectionManager cm = new ThreadSafeClientConnManager(basicParams, schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(cm, basicParams);
        return 	httpClient;
	}
	
	/**
	 * Returns true only when an active network exists and its type is mobile, Wi-Fi or WiMAX; any
	 * other type, or no active network, gives false. It does not check whether the server can
	 * actually be reached.
	 */
	public Boolean Connect_Network(Context context){
		
		Boolean isInternet = false;
		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (cManager.getActiveNetworkInfo() != null)
		{
			NetworkInfo activeNetwork = cManager.getActiveNetworkInfo();
			switch (activeNetwork.getType()) 
			{
			case ConnectivityManager.TYPE_MOBILE:
				isInternet = true;
				break;						
			case ConnectivityManager.TYPE_WIFI:
				isInternet = true;
				break;
			case ConnectivityManager.TYPE_WIMAX:
				isInternet = true;
				break;
			default:
				break;
			}
		}
		return isInternet;
	}
	
	/**
	 * Returns the UTF-8 response body on HTTP 200, ERROR_NETWORK when Connect_Network is false,
	 * ERROR_TIMEOUT when the host cannot be resolved, and ERROR_SERVER for a non-200 status, a
	 * missing body or any other exception. A Type of "POST" sends the pairs as a form body; every
	 * other value sends a GET with the pairs in the query string.
	 */
	public String Connect_Server(Context context, String url, List<Data_Request> request, String Type){
		String result = Manager_Static.ERROR_TIMEOUT;
		
		 
		if(Connect_Network(context))
		{
			try{
				// The client is shared across calls through Manager_Static and built only once, so
				// its connection pool and settings are reused.
				if(Manager_Static.HTTP_CLIENT == null)
				{
					Manager_Static.HTTP_CLIENT = getThreadSafeClient();
				}
				
				List<NameValuePair>	nameValuePairs = new ArrayList<NameValuePair>();   
			
				if(request != null)
				{
					Manager_Util.DevLog("COONECT URL : " + url);
					for(int i=0;i<request.size();i++)
					{
						nameValuePairs.add(new BasicNameValuePair(request.get(i).name, request.get(i).value));
						Manager_Util.DevLog("COONECT PARAM : " + request.get(i).name +", "+request.get(i).value);
					}
				}
				
				HttpResponse response 	= null;
				
				if(Type.equals("POST")){
					HttpPost postRequest = new HttpPost(url);
					postRequest.setHeader("Content-Type","application/x-www-form-urlencoded");  
					postRequest.setHeader("Accept-Charset", "UTF-8");
					UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8 );   
					
					postRequest.setEntity(formEntity); 
					response = Manager_Static.HTTP_CLIENT.execute(postRequest);
				}else{
					// With no pairs the query string is empty, so the GET goes to the url followed
					// by a bare "?".
					String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
					HttpGet getRequest = new HttpGet(url + "?" + paramString);
					response = Manager_Static.HTTP_CLIENT.execute(getRequest);
				}
				
				// The entity is consumed before throwing so that the pooled connection goes back
				// to the shared client.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
					EntityUtils.consume(response.getEntity());
					throw new Exception();
				}
				
				HttpEntity entityResponse = response.getEntity();
				if (entityResponse == null){
					throw new Exception();
				}
				
				result= EntityUtils.toString(entityResponse, HTTP.UTF_8);
			}
			catch (UnknownHostException e){result = Manager_Static.ERROR_TIMEOUT;}
			catch (Exception e){result = Manager_Static.ERROR_SERVER;}
		}else{result = Manager_Static.ERROR_NETWORK;}
		
		return result;
	}
		
	/**
	 * Uses app-specific external storage when it is mounted, otherwise internal files storage.
	 * imageFileCachePath is appended as-is, so it must carry its own leading "/". The result ends
	 * in "/", and the directory is created if it is absent.
	 */
	public String getDownloadPath(Context context, String imageFileCachePath)
	{
		String strFileDir;
		boolean bIsSDCARD = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if(bIsSDCARD){strFileDir = context.getExternalFilesDir(null).getAbsolutePath()+imageFileCachePath+"/";}
		else{strFileDir = context.getFilesDir().getAbsolutePath()+imageFileCachePath+"/";}
		
		File dir = new File(strFileDir);
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		return strFileDir;
	}
	
	/**
	 * 이미지 사이즈를 줄이고 메모리 부족 오류가 발생하지 않도록 안전하게 디코드 합니다.
	 */
	Bitmap SafeDecodeBitmapFile(String strFilePath, int MAX_SIZE, int MAX_SIZE_ERROR)
	{
		int nImageScale;
		
		// 1단계
		File file = new File(strFilePath);
		// A missing file returns null, which Download_Bitmap treats as a cache miss.
		if(!file.exists()) return null;
		
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strFilePath, bfo);
		// The sample size is the power of two nearest to longest edge / MAX_SIZE. For 4000x3000
		// with MAX_SIZE 1024: 12,000,000 ≥ 1,048,576, 1024/4000 = 0.256, log base 0.5 ≈ 1.97,
		// rounded to 2, so inSampleSize is 4, giving about 1000x750. An image under MAX_SIZE²
		// pixels, such as 1200x800, keeps scale 1 even though one edge exceeds 1024.
		if(bfo.outHeight*bfo.outWidth >= MAX_SIZE*MAX_SIZE)
		nImageScale = (int)Math.pow(2, (int)Math.round(Math.log(MAX_SIZE/ (double)Math.max(bfo.outHeight, bfo.outWidth))/Math.log(0.5)));
		else
		nImageScale = 1;
		
		bfo.inSampleSize = nImageScale;
		bfo.inJustDecodeBounds = false;
		bfo.inPurgeable = true;
		bfo.inDither = true; 
		try{
			return BitmapFactory.decodeFile(strFilePath, bfo);
		}catch(OutOfMemoryError oome){
			// 2단계: 메모리 부족 발생시 더 작게...
			try{ nImageScale = (int)Math.pow(2, (int)Math.round(Math.log(MAX_SIZE_ERROR/(double) Math.max(bfo.outHeight, bfo.outWidth))/Math.log(0.5)));
			bfo.inSampleSize = nImageScale;
			bfo.inJustDecodeBounds = false;
			bfo.inPurgeable = true;
			bfo.inDither = true; 
			return BitmapFactory.decodeFile(strFilePath, bfo);
			}catch(Exception | OutOfMemoryError x){
				// 3단계
				return null;
			}
		}catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 *  URL 에서 이미지파일을 다운로드하고 비트맵으로 반환합니다.
	 *  이미지가 크면 자동으로 축소합니다.
	 */
	public Bitmap Download_Bitmap(Context context, String strImageUrlPath, String imageFileCachePath, boolean bUseSmallImage)
	{
		// An empty URL or an empty cache subpath returns null before storage or the network is
		// touched.
		if(strImageUrlPath == null || strImageUrlPath.length() == 0)
		{
			return null;
		}
		
		if(imageFileCachePath == null || imageFileCachePath.length() == 0)
		{
			return null;
		}
		
		int MAX_SIZE = IMAGE_MAX_SIZE;
		int MAX_SIZE_ERROR = IMAGE_MAX_SIZE_ERROR;
		if(bUseSmallImage)
		{
			MAX_SIZE = IMAGE_MAX_SIZE_S;
			MAX_SIZE_ERROR = IMAGE_MAX_SIZE_S_ERROR;
		}
		
		String strImageFileCachePath = getDownloadPath(context, imageFileCachePath);
		
		// The cache file name is the text after the URL's last "/" with every "?" removed, so
		// ".../img/a.jpg?v=2" becomes "a.jpgv=2". Different URLs ending in the same name share one
		// cache file.
		String strImageFilePath = strImageFileCachePath+strImageUrlPath.substring( strImageUrlPath.lastIndexOf("/")+1);
		strImageFilePath = strImageFilePath.replaceAll("\\?", "");
		
		// A cached file that decodes is returned without any network access.
		Bitmap imgBitmap = SafeDecodeBitmapFile(strImageFilePath, MAX_SIZE, MAX_SIZE_ERROR);
		if(imgBitmap != null) 
		{
			Manager_Util.DevLog("Downlaod_Bitmap(FILE) : " + strImageUrlPath);
			return imgBitmap;
		}
		
		// A fresh default client is used here, not the shared one in Manager_Static, so the
		// timeouts and pool from getThreadSafeClient do not apply.
		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(strImageUrlPath);
		HttpResponse response = null;
		
		// If execute throws, response stays null. Reading the status below then throws, the outer
		// catch aborts the request, and the method returns the still-null imgBitmap.
		try {
		    response = client.execute(getRequest);
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		int nHttpStatusCode = 0;
		HttpEntity entity = null;
		InputStream inputStream = null;
		FileOutputStream fileOutput = null;
		FlushedInputStream fis = null;	
		int nImageScale;
		File file = null;
		
		try {
		    nHttpStatusCode = response.getStatusLine().getStatusCode();
		    if ( nHttpStatusCode != HttpStatus.SC_OK )
		    {
		    	EntityUtils.consume(response.getEntity());
		    	return null;
		    }
		    entity = response.getEntity();			    	
		    if ( entity != null ) {							
				try{										
					inputStream = entity.getContent();							
		            file = new File(strImageFilePath);							
					fileOutput = new FileOutputStream(file);							
					fis = new FlushedInputStream(inputStream);
					
					int bufferLength = 0;
					byte[] buffer = new byte[1024]; 
					
					// Copies the body to the cache file in 1 KB chunks until read returns 0 or -1.
					while ((bufferLength = fis.read(buffer)) > 0) 
					{
						fileOutput.write(buffer, 0, bufferLength);							
		            }
					fileOutput.flush();
					fileOutput.close();
					
					
					// 다운로드 끝난 후에도 이미지가 없으면 ?? ---> 일단 이미지 파일을 디코딩 시도
					imgBitmap = SafeDecodeBitmapFile(strImageFilePath, MAX_SIZE, MAX_SIZE_ERROR);
					// The just-written file is decoded first; the second fetch below runs only
					// when that decode gives null.
					if(imgBitmap == null) {
						
						// 단계 2: 위에서 실패 했을때 이미지 스트림을 디코딩하여 본다...
						BitmapFactory.Options bfo = new BitmapFactory.Options();
						// The bounds are still read from the saved file, and the same URL is then
						// fetched a second time so that the image can be decoded straight from the
						// stream with that sample size.
						bfo.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(strImageFilePath, bfo);
						
						if(bfo.outHeight*bfo.outWidth >= MAX_SIZE*MAX_SIZE)
						nImageScale = (int)Math.pow(2, (int)Math.round(Math.log(MAX_SIZE/ (double)Math.max(bfo.outHeight, bfo.outWidth))/Math.log(0.5)));
						else
						nImageScale = 1;
						bfo.inSampleSize = nImageScale;
						bfo.inJustDecodeBounds = false;
											
						response = client.execute(getRequest);
						nHttpStatusCode = response.getStatusLine().getStatusCode();
			            if ( nHttpStatusCode != HttpStatus.SC_OK )  
			            {
			            	EntityUtils.consume(response.getEntity());
			            	return null;
			            }
				            
						HttpEntity reEntity = response.getEntity();
						if( reEntity != null ) {
				            InputStream reInputStream = null;
				            try
				            {
				            	reInputStream = reEntity.getContent();					            	
				            	fis = new FlushedInputStream(reInputStream);
				            	imgBitmap = BitmapFactory.decodeStream(fis, null, bfo);
				            } 
				            catch ( OutOfMemoryError err ) {
				            	// After an OutOfMemoryError the fallback target is halved, e.g.
				            	// 512 becomes 256. The sample size is recomputed from it, and the
				            	// same stream is wrapped again without being reset.
				            	MAX_SIZE_ERROR = MAX_SIZE_ERROR / 2;
				            	bfo.inSampleSize = (int)Math.pow(2, (int)Math.round(Math.log(MAX_SIZE_ERROR / (double)Math.max(bfo.outHeight, bfo.outWidth))/Math.log(0.5)));
				            	bfo.inJustDecodeBounds = false;
			            		fis = new FlushedInputStream(reInputStream);							            	
				            	imgBitmap = BitmapFactory.decodeStream(fis, null, bfo);
				            }
				            catch ( Exception ex ) { }			            	
				            finally {
								if ( reInputStream != null ) {
									reInputStream.close();
								}

								reEntity.consumeContent(); 	// HTTP 연결 해제
									 
							}
						}
					}
				}catch( Exception ex){
					// A failure while writing or decoding deletes the cache file once its output
					// stream has been opened, so a partial download is not read later as a cache
					// hit.
					if( fileOutput!=null && file.exists() ){
						file.delete();
					}
				}finally{
					if ( fileOutput != null )  {
						fileOutput.close();
					}
					if ( inputStream != null )  {
						inputStream.close();
					}
					// Consumes the first response after both streams are closed, releasing its
					// connection.
					entity.consumeContent();
				}
			}
		} catch (IOException e) {			
			// A failure in the outer block aborts the request, but the method still goes on to log
			// and return imgBitmap, which may be null.
			getRequest.abort();
		} catch (IllegalStateException e) {			
			getRequest.abort();
		} catch (Exception e) {
			getRequest.abort();
		}
		
		Manager_Util.DevLog("Downlaod_Bitmap(HTTP) : " + strImageUrlPath);
		return imgBitmap;
	}
	
	/**특정 폴더안의 파일이 지정된 개수가 될 때까지 가장 최근에 수정된 파일부터 지웁니다.
	 * @param strDownLoadCachePath 대상 폴더 경로
	 * @param nFileCount 남겨둘 파일 개수
	 */
	public void ManageFileCache(String strDownLoadCachePath, int nFileCount)
	{
		long nLastModifiedDate;
		
		try
		{
			// Each pass rescans the directory, deletes the one file with the newest lastModified,
			// and repeats until at most nFileCount files remain. With 12 files and nFileCount 10,
			// for example, two passes delete the two newest files. A missing directory makes
			// listFiles return null, and the resulting exception is swallowed.
			while(true)
			{
				nLastModifiedDate = 0;
				File deleteFile = null;
				File dir = new File(strDownLoadCachePath);
				File[] arrFiles = dir.listFiles();
				if(arrFiles.length <= nFileCount)
				{
					break;
				}
				
				for(int i=0;i<arrFiles.length;i++)
				{
					if(nLastModifiedDate < arrFiles[i].lastModified())
					{
						nLastModifiedDate = arrFiles[i].lastModified();
						deleteFile = arrFiles[i];			
					}
				}
				
				// A pass that removes nothing (no dated file, or the newest cannot be deleted) ends the
				// loop, as every later pass would pick the same file.
				if(null != deleteFile && deleteFile.delete())
				{
					deleteFile = null;
				}
				else
				{
					break;
				}
			}			
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Deletes each file whose lastModified is earlier than now minus 7 days and leaves newer
	 * files. Errors, including a missing directory, are ignored and can stop the scan partway.
	 */
	public void ManageFileCache(String strDownLoadCachePath)
	{
		long nLastModifiedDate;
		
		try
		{
			File deleteFile = null;
			Calendar c = Calendar.getInstance();
	        c.add( Calendar.DATE, -7);
	        nLastModifiedDate = c.getTimeInMillis();
			Manager_Util.DevLog("delete file1 : "+nLastModifiedDate);
			
		    File dir = new File(strDownLoadCachePath);
		    File[] arrFiles = dir.listFiles();
	
		    for(int i=0;i<arrFiles.length;i++)
		    {
				Manager_Util.DevLog("delete file2 : "+arrFiles[i].lastModified());
		        if(nLastModifiedDate>arrFiles[i].lastModified())
		        {
		        	deleteFile = arrFiles[i];
		        	
		        }
		        
		        if(null != deleteFile)
		        {
		        	deleteFile.delete();
		        	Manager_Util.DevLog(" 삭제 ");
		        	deleteFile=null;
		        }
		    }
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * skip(n) keeps going until n bytes are passed or the stream ends: when the wrapped skip
	 * returns 0, it reads one byte to move forward. Download_Bitmap wraps both download streams in
	 * this class before reading or decoding them.
	 */
	class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L) {
	                  int firstByte = read();
	                  if (firstByte < 0) {
	                      break;  // we reached EOF
	                  } else {
	                      bytesSkipped = 1; // we read one byte
	                  }
	           }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
}
