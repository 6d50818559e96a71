/*
 * Finds SCORM or AICC course archives on storage and records each new one as a Course row.
 * deepScanForScorm first collects every .zip file under the chosen root into mZipFiles, then reads
 * each archive not yet stored by path as a zip stream. It copies imsmanifest.xml to a cache file,
 * parses it and hands the result to saveNextScormFile. mZipFiles lives as long as the finder, so
 * files from an earlier call stay in the set. checkZipFile only tests for a manifest entry and
 * touches no shared state.
 */
package ru.selnevia.android.scorm.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import ru.selnevia.android.model.scorm.Manifest;
import ru.selnevia.android.model.scorm.Organization;
import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.scorm.ScormUtils;
import ru.selnevia.android.util.FileUtils;
import ru.selnevia.android.util.LogUtils;

class ScormFinder {
	private static final String TAG = LogUtils.makeLogTag( "ScormFinder" );
	private final Context mContext;
	/**
	 * A HashSet, so a file reached twice is scanned once.
	 */
	private final HashSet<File> mZipFiles;
	final ContentResolver mContentResolver;

	public ScormFinder( Context context ) {
		mContext = context;
		mZipFiles = new HashSet<File>();
		mContentResolver = mContext.getContentResolver();
	}

	private void saveNextScormFile( File zipFile, Manifest tmpManifest, String schema ) {
		// Only the first organization names the course; an empty list throws here, and
		// deepScanZipForScorm catches that as an unexpected exception and counts the scan as
		// failed.
		Organization organization = tmpManifest.organizations.list.get( 0 );

		Course course = null;
		// Because the lookup is by organization identifier, an archive whose identifier already
		// has a row updates that row instead of adding a duplicate.
		Cursor cursor = mContentResolver.query( Course.CONTENT_URI, null,
				"identifier" + " = ?", new String[] { organization.identifier }, null );
		cursor.moveToFirst();
		if ( !cursor.isAfterLast() ) {
			course = Course.courseFromCursor( cursor );
		}
		cursor.close();
		if ( course == null ) {
			course = new Course();
		}
		course.setSchema( schema );
		course.setIdentifier( organization.identifier );
		course.setCourseStatus( Course.STATUS_DOWNLOADED );
		course.setFilePath( zipFile.getAbsolutePath() );
		course.setName( organization.title );

		course.save( mContext );
	}

	public boolean deepScanForScorm( Context context, boolean scanCacheDirectory ) {
		File rootDirectory = null;
		if ( scanCacheDirectory ) {
			rootDirectory = FileUtils.coursesTempDirectory( context );
		} else {
			rootDirectory = FileUtils.externalDirectory();
		}

		// The match is a case-sensitive suffix test, so COURSE.ZIP is not collected.
		walkDirectory( rootDirectory, mZipFiles, ".zip" );

		return deepScanZipForScorm( "UTF-8" );
	}

	private void walkDirectory( File startDirectory, HashSet<File> set, String pattern ) {
		// A null listing, as for an unreadable folder, is treated as empty so the walk goes on.
		File[] foundFiles = startDirectory.listFiles();
		if ( foundFiles != null ) {
			for ( File singleFile : foundFiles ) {
				if ( singleFile.isDirectory() ) {
					walkDirectory( singleFile, set, pattern );
				} else {
					if ( singleFile.getName().endsWith( pattern ) ) {
						LogUtils.LOGI( TAG, "Found zip file: " + singleFile.getAbsolutePath() );
						set.add( singleFile );
					}
				}
			}
		}
	}

	/**
	 * Returns the _id of the first Course row whose file_path equals the given path, or -1 when
	 * none does.
	 */
	private long findScormInDatabase( String filepath ) {
		Cursor cursor = mContentResolver.query( Course.CONTENT_URI, new String[] { "_id" },
				"file_path" + " = ?", new String[] { filepath }, null );
		cursor.moveToFirst();
		long id = -1;
		if ( !cursor.isAfterLast() ) {
			id = cursor.getLong( cursor.getColumnIndexOrThrow( "_id" ) );
		}
		cursor.close();
		return id;
	}

	public boolean checkZipFile( File zipFile, String charSet ) {
		LogUtils.LOGV( TAG, String.format( "Checking if %s is a scrorm file", zipFile.getAbsolutePath() ) );

		FileInputStream fin = null;
		ZipArchiveInputStream zis = null;
		boolean isManifestPresent = false;
		try {
			fin = new FileInputStream( zipFile );
			zis = new ZipArchiveInputStream( fin );
			ZipArchiveEntry ze;
			while ( ( ze = zis.getNextZipEntry() ) != null ) {
				// An entry matches only when its whole name is imsmanifest.xml, with no folder
				// prefix.
				if ( !ze.isDirectory() && new String( ze.getName().getBytes( charSet ) ).equals( "imsmanifest.xml" ) ) {
					isManifestPresent = true;
					break;
				}
			}
		} catch ( Exception e ) {
			LogUtils.LOGE( TAG, String.format( "Something wrong with file %s", zipFile.getAbsolutePath() ), e );
			isManifestPresent = false;
		} finally {
			try {
				if ( zis != null ) {
					zis.close();
				}
				if ( fin != null ) {
					fin.close();
				}
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		LogUtils.LOGV( TAG, String.format( "File %s is %s scorm file", zipFile.getAbsolutePath(), isManifestPresent ? "valid" : "invalid" ) );
		return isManifestPresent;
	}

	private boolean deepScanZipForScorm( String charSet ) {
		LogUtils.LOGV( TAG, "Start analyzing zip fileset" );
        boolean isSuccess = true;
		for ( File next : mZipFiles ) {
			LogUtils.LOGD( TAG, "Start scanning next ZIP file: " + next.getAbsolutePath() );
			// Archives already recorded by path are skipped, so repeated scans do not parse them
			// again.
			if ( findScormInDatabase( next.getAbsolutePath() ) != -1 ) {
				continue;
			}
			FileInputStream fin = null;
			ZipArchiveInputStream zis = null;
			File tmpManifestFile = null;
			try {
				fin = new FileInputStream( next );
				zis = new ZipArchiveInputStream( fin );
				ZipArchiveEntry ze;
				// The type stays SCORM unless any file entry ends with .crs. Since every entry is
				// read, that entry may come before or after the manifest.
				String type = "SCORM";
				Manifest tmpManifest = null;
				while ( ( ze = zis.getNextZipEntry() ) != null ) {
					String utfFilename = URLEncoder.encode( ze.getName(), charSet );
					LogUtils.LOGV( TAG, "filename in zip " + utfFilename );
					if ( !ze.isDirectory() && new String( ze.getName().getBytes( charSet ) ).endsWith( ".crs" ) ) {
						type = "AICC";
					}

					if ( !ze.isDirectory() && new String( ze.getName().getBytes( charSet ) ).equals( "imsmanifest.xml" ) ) {
						LogUtils.LOGV( TAG, "Found scorm zip file at " + next.getAbsolutePath() );
						// Reading zis here returns only the current entry's bytes and gives -1 at
						// that entry's end.
						tmpManifestFile = new File( mContext.getCacheDir(), "tmpmanifest" );
                        FileOutputStream fout = new FileOutputStream( tmpManifestFile );
                        try {
                            int n;
                            byte buf[] = new byte[8192];
                            while ( ( n = zis.read( buf ) ) != -1 )
                                fout.write( buf, 0, n );
                        } finally {
                            fout.close();
                        }
                        tmpManifest = ScormUtils.processScormManifestFile( tmpManifestFile );
					}
				}
				// A null manifest covers both an archive without imsmanifest.xml and a parse that
				// returned null; in either case nothing is saved.
				if ( tmpManifest != null ) {
					saveNextScormFile( next, tmpManifest, type );
				} else {
					LogUtils.LOGW( TAG, "ZIP file " + next.getAbsolutePath() + " contains imsmanifest.xml file, but manifest cannot be parsed (See exception on top)" );
				}

				if ( tmpManifestFile != null ) {
					tmpManifestFile.delete();
				}
			} catch ( IOException e ) {
				e.printStackTrace();
				// One failed archive marks the whole scan unsuccessful, but the loop goes on with
				// the remaining files.
				isSuccess = false;
				LogUtils.LOGE( TAG, "Cannot unzip this file: " + next.getAbsolutePath(), e );
			} catch ( Exception e ) {
				isSuccess = false;
				LogUtils.LOGE( TAG, "Unexpected exception during scanning storage", e );
			} finally {
                LogUtils.LOGD( TAG, "Finish scanning file: " + next.getAbsolutePath() );
                try {
					if ( zis != null ) {
						zis.close();
					}
					if ( fin != null ) {
						fin.close();
					}
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
        LogUtils.LOGV( TAG, "Finish analyzing zip fileset" );
        return isSuccess;
	}
}
