package org.c.ide;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host set-up: Robolectric's DownloadManager answers a query with a cursor that has no media type
 * column and cannot move to a row by position, both of which the Download receiver reads; this one
 * answers with the same rows in a cursor that has them.
 */
@Implements(DownloadManager.class)
public class DownloadRows extends ShadowDownloadManager
{
	@Implementation
	protected Cursor query(DownloadManager.Query query)
	{
		MatrixCursor rows = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
				DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_LOCAL_URI,
				DownloadManager.COLUMN_STATUS});
		for (long id : ((ShadowQuery) Shadow.extract(query)).getIds())
		{
			ShadowRequest request = Shadow.extract(getRequest(id));
			rows.addRow(new Object[]{id, request.getTitle(), request.getDescription(), request.getMimeType(),
					request.getDestination(), request.getStatus()});
		}
		return rows;
	}
}
