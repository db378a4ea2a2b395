package org.fendarel.satellite.network;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;

public class NetworkUtils {
	
	private static final int BUFFER_SIZE = 8192;

	/*
	 * загрузка файла с сервера
	 * в параметрах указывается путь к файлу, куда будет происходить загрузка, и путь, откуда файл загрузается
	 */
	public static boolean downloadFile(File file, String fileUrl) throws MalformedURLException {
		boolean fileDownloaded = false;

		InputStream input = null;
		OutputStream output = null;

		URL url = new URL(fileUrl);
		try {
			URLConnection connection = url.openConnection();
			connection.connect();
			input = new BufferedInputStream(url.openStream());
			// Opening the file truncates any earlier copy before the status is known. A false
			// result can therefore still leave the old file replaced.
			output = new FileOutputStream(file);

			byte data[] = new byte[BUFFER_SIZE];

			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			// The cast limits this to http and https URLs. Only status 200 counts as success.
			int statusCode = ((HttpURLConnection) connection).getResponseCode();
			if (statusCode == 200) {
				fileDownloaded = true;
			}

			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing these streams a second time has no effect. This block covers the paths where
			// the try block threw before its own closes.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileDownloaded;
	}
	
	/*
	 * получение даты последнего изменения файла на сервере из заголовка ответа
	 * в параметре указывается путь к файлу, с которого запрашивается дата последнего изменения
	 */
	public static String getURLLastModified(String urlString) {
		URL url;
		HttpURLConnection connection = null;
		// Stays -1 when opening the connection fails. getLastModified itself gives 0 when the
		// header is missing.
		long lastModified = -1;
		try {
			url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			lastModified = connection.getLastModified();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (connection != null) {
			connection.disconnect();
		}
		// Timestamp.toString uses the default time zone; for example, 0 gives "1970-01-01
		// 00:00:00.0" under UTC.
		return new Timestamp(lastModified).toString();
	}

}
