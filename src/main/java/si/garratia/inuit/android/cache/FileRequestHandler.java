package si.garratia.inuit.android.cache;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import si.garratia.inuit.android.util.ContentRangeUtils;
import si.garratia.inuit.android.util.HeaderedValue;
import si.garratia.inuit.android.util.HeaderedValueBuilder;

/**
 * Raw base type: each override casts to FileRequest and ResumeInfo, so other request or option
 * types fail with ClassCastException.
 */
public class FileRequestHandler extends BaseRequestHandler {

	protected static final String TAG = "FileRequestHandler";

	public FileRequestHandler(FileStorage diskCache) {
		super(diskCache);
	}

	protected ResumeInfo newResumeInfo() {
		return new ResumeInfo();
	}

	/**
	 * Returns the cached file if it is complete, otherwise downloads it, resuming a partial file.
	 * 
	 * @param request
	 *            the request
	 * @param resumeInfo
	 *            The descriptor for the download to be updated. Contains configuration of connection.
	 * @return the result
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected HeaderedValue<File> downloadFile(FileRequest request, ResumeInfo resumeInfo) throws Exception {

		// A cached entry whose file no longer exists is downloaded from scratch.
		HeaderedValue<File> result = getCachedFile(request.getUrl());
		// No actual file on cache
		if (result == null || !result.getValue().exists()) {
			// Code path: normal

		} else {
			// Code path: file already in cache
			String cachedLength = result.getHeader("Content-Range");

			long lastContentLength = 0;
			// Takes the total after the last "/": "bytes 0-499/1234" gives 1234. A missing, "*" or
			// non-numeric total leaves 0.
			if (!TextUtils.isEmpty(cachedLength)) {
				// Figure out appropriate length
				int l = cachedLength.lastIndexOf("/") + 1;
				if (l > 0 && l < cachedLength.length()) {
					String substring = cachedLength.substring(l);
					if (TextUtils.isDigitsOnly(substring)) {
						lastContentLength = Long.parseLong(substring);
					}
				}
			}

			// The file counts as complete only when its length equals that total. 500 of 1234
			// bytes resumes at offset 500 and keeps the ETag for the check. With no total, any
			// non-empty file is resumed, while an empty one is returned as complete.
			long length = result.getValue().length();

			// The local file is not fully downloaded, continue...

			if (lastContentLength != length) {
				if (length > 0) {
					resumeInfo.offset = length;
				}

				// Save etag to check it on resume
				resumeInfo.etag = result.getHeader("ETag");
			} else {
				return result;
			}
		}
		// Code path: No file or partial file

		return fetchResult(request, resumeInfo);
	}

	private String getHeader(Map<String, List<String>> headers, String header) {
		if (headers == null) {
			return null;
		}

		List<String> values = headers.get(header);
		return values != null && values.size() > 0 ? values.get(0) : null;
	}

	private boolean isResumable(Map<String, List<String>> responseHeaders, ResumeInfo resumeInfo) {
		boolean resumable = false;
		// Without an offset, the response is always accepted as a full download.
		if (resumeInfo.offset <= 0) {

			resumable = true;
		} else {
			if (resumeInfo.etag != null) {
				// A differing ETag refuses the resume, but a response without an ETag does not.
				String etag = getHeader(responseHeaders, "ETag");
				// Etag is present and does not match, do not resume
				if (etag != null && !resumeInfo.etag.equals(etag)) {
					return resumable;
				}
			}

			// Check the length from the content range
			String contentRange = getHeader(responseHeaders, "Content-Range");
			// With an offset but no Content-Range in the response, the resume is refused.
			if (contentRange != null) {
				resumable = ContentRangeUtils.matchesContentRangeLength(resumeInfo.offset, contentRange);
			}
		}
		return resumable;
	}

	protected HeaderedValue<File> processFileResponse(FileRequest request, ResumeInfo resumeInfo, InputStream in, Map<String, List<String>> responseHeaders) throws IOException {
		HeaderedValue<File> result = null;

		// The cache entry is dropped and the request marked for redownload. It returns null, and
		// FileService.checkResult requeues it once.
		if (!isResumable(responseHeaders, resumeInfo)) {
			// Retry download using new configuration
			diskCache.remove(request.getUrl());

			request.setHeader(FileRequest.REDOWNLOAD_KEY, Boolean.TRUE.toString());
		} else {
			File f = null;

			HeaderedValueBuilder<File> builder = new HeaderedValueBuilder<File>();
			// Without a disk cache the value stays null, and so does the result.
			if (diskCache != null) {
				HeaderedValueBuilder<InputStream> storeBuilder = new HeaderedValueBuilder<InputStream>();

				// Put response headers,
				storeBuilder.putMultiHeaders(responseHeaders);

				// Set data to parse
				storeBuilder.setValue(in);

				// Process stream
				HeaderedValue<File> diskResult = diskCache.store(request.getUrl(), storeBuilder.build(), false, request);

				builder.putHeadersFrom(diskResult);
				f = diskResult.getValue();
			}

			// Build result
			builder.setValue(f);
			// Add headers from response
			builder.putMultiHeaders(responseHeaders);

			// Build result
			HeaderedValue<File> value = builder.build();
			// Null when the file is missing or the owner is gone.
			if (value.getValue() != null && request.isActive()) {
				result = value;
			}
		}

		return result;
	}

	protected void configureRange(HttpURLConnection connection, ResumeInfo resumeInfo) {
		if (resumeInfo.offset > 0) {
			// Asks only for the remainder, for example "bytes=500-" after 500 stored bytes.
			connection.setRequestProperty("Range", "bytes=" + resumeInfo.offset + "-");
		}
		super.configureConnection(connection, resumeInfo);
	}

	protected boolean isDownloadable(FileRequest request) {
		return request.isActive() && !request.isCanceled();
	}

	@Override
	protected HeaderedValue decodeRequest(BaseRequest2 request, RequestOptions options) throws Exception {
		return downloadFile((FileRequest) request, (ResumeInfo) options);
	}

	@Override
	protected boolean shouldProcess(BaseRequest2 request) {
		return isDownloadable((FileRequest) request);
	}

	@Override
	protected RequestOptions createOptions() {
		return newResumeInfo();
	}

	@Override
	protected HeaderedValue decodeStream(BaseRequest2 request, RequestOptions options, InputStream in, Map headers) throws IOException {
		return processFileResponse((FileRequest) request, (ResumeInfo) options, in, headers);
	}

	@Override
	protected void configureConnection(HttpURLConnection conn, RequestOptions descriptor) {
		configureRange(conn, (ResumeInfo) descriptor);
	}

}
