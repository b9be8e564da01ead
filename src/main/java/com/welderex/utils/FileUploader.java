package com.welderex.utils;

/** Another name of {@link com.welderex.utils.upload.FileUploader}. */
public class FileUploader extends com.welderex.utils.upload.FileUploader {
}
