/*
 * Handles the OkHttp response for an update package described by params keys "name", "size" and
 * "md5checksum". A 2xx response with a body is checked against the declared size, written to
 * name.zip in cacheDir, checked against the MD5 when one is given, then extracted into a folder
 * chosen by name. The cacheDir/name folder is finally moved into the private "nasPreference"
 * directory, replacing the previous copy. Results go to onDownloadResult: true only after the move
 * succeeds, and false on each failure the code checks. The response is closed on exit.
 */
package app.update;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadTask implements Callback {
    public final DownloadEnvironment environment;
    public final DownloadCallback callback;
    public final HashMap params;

    /**
     * The callback is stored under its DownloadCallback type, so every report casts it back to
     * UpdateDownloadCallback.
     */
    public DownloadTask(DownloadEnvironment environment, UpdateDownloadCallback updateDownloadCallback, HashMap params) {
        this.environment = environment;
        this.callback = updateDownloadCallback;
        this.params = params;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // Also reached from onResponse for non-2xx or bodiless responses, so both transport and
        // HTTP failures report false the same way.
        Log.d("NASPUDownloadTask", "onFailure:" + call);
        ((UpdateDownloadCallback) callback).onDownloadResult(false);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        try {
            DownloadEnvironment env = environment;
            HashMap params = this.params;
            boolean isSuccessful = false;
            ResponseBody body;
            int statusCode = response.code();
            if (200 <= statusCode && statusCode < 300) {
                isSuccessful = true;
            }
            if (isSuccessful && (body = response.body()) != null) {
                // "size", when given, must hold a decimal number. The body is kept only when its
                // content length equals it exactly.
                String sizeStr = (String) params.get("size");
                Long length = null;
                if (sizeStr != null) {
                    try {
                        length = Long.parseLong(sizeStr);
                    } catch (NumberFormatException e) {
                        Log.e("NASPUDownloadTask", "file size is not a number");
                        ((UpdateDownloadCallback) callback).onDownloadResult(false);
                        return;
                    }
                }
                InputStream inputStream;
                byte[] buff = new byte[1024];
                // With no "size" the length check is skipped; with one, the Long is unboxed, so
                // the comparison is numeric, and an unknown length, which OkHttp gives as -1,
                // never matches a declared size.
                if (length == null || body.contentLength() == length) {
                    boolean success = false;
                    final File zipFile = new File(env.cacheDir, ((String) params.get("name")) + ".zip");

                    inputStream = (body.source()).inputStream();

                    // The stream is closed by try-with-resources before the file is read back, so
                    // every buffered byte is on disk before hashing and unzipping.
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(zipFile))) {
                        int read = -1;
                        while ((read = inputStream.read(buff)) != -1) {
                            out.write(buff,0, read);
                        }
                        success = true;
                    } catch (FileNotFoundException fe) {
                        fe.printStackTrace();
                        success = false;
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        success = false;
                    }
                    if (!success) {
                        Log.e("NASPUDownloadTask", "zip file cannot save");
                        ((UpdateDownloadCallback) callback).onDownloadResult(false);
                        return;
                    }

                    String checksum = (String) params.get("md5checksum");
                    if (checksum != null) {
                        try (InputStream fis = new FileInputStream(zipFile)) {
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            DigestInputStream dis = new DigestInputStream(fis, md);
                            // Reading through DigestInputStream feeds each byte into md, so the
                            // loop only drains the file.
                            while (dis.read() != -1) {}
                            byte[] fileDigest = md.digest();
                            StringBuffer sb = new StringBuffer("");
                            // Each byte becomes two lowercase hex digits, e.g. 10 gives "0a" and
                            // -1 masked to 255 gives "ff", so the expected checksum must be
                            // lowercase hex for equals to match.
                            for (int i = 0; i < fileDigest.length; i++) {
                                int b = fileDigest[i] & 0xFF;
                                if (b < 16)
                                    sb.append("0");

                                sb.append(Integer.toString(b, 16));
                            }
                            String md5CheckSumValue = sb.toString();
                            if (checksum.equals(md5CheckSumValue)) {
                                success = true;
                            } else {
                                Log.e("NASPUDownloadTask", "file md5 is not equal");
                                ((UpdateDownloadCallback) callback).onDownloadResult(false);
                                return;
                            }
                        } catch (NoSuchAlgorithmException ne) {
                            success = false;
                            ((UpdateDownloadCallback) callback).onDownloadResult(false);
                            return;
                        }
                    }

                    File outputDir = null;
                    // Only two names are accepted: "NASDrivePreference" extracts into its own
                    // subfolder and "EIStrings" extracts straight into cacheDir; any other name
                    // reports false.
                    if (Objects.equals(params.get("name"), "NASDrivePreference")) {
                        outputDir = new File(env.cacheDir, (String) params.get("name"));
                    } else if (Objects.equals(params.get("name"), "EIStrings")) {
                        outputDir = new File(env.cacheDir);
                    } else {
                        success = false;
                        ((UpdateDownloadCallback) callback).onDownloadResult(false);
                        return;
                    }

                    // This folder, cacheDir/name, is what is moved at the end; for EIStrings the
                    // entries land in cacheDir itself, so only what the archive puts under an
                    // EIStrings path ends up inside it.
                    File outputFileDir = new File(env.cacheDir + "/" + (String)params.get("name"));
                    outputFileDir.mkdir();
                    try (InputStream is = new FileInputStream(zipFile); ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
                        ZipEntry ze;
                        while ((ze = zis.getNextEntry()) != null) {
                            String fileName = ze.getName();
                            File newFile = new File(outputDir, fileName);
                            String canonicalPath = newFile.getCanonicalPath();
                            String outputDirPath = outputDir.getCanonicalPath();
                            // The entry must resolve to the output folder or below it; with
                            // outputDir /cache, an entry "../x" resolves to /x, throws, and the
                            // catch below reports false.
                            if (!canonicalPath.equals(outputDirPath) && !canonicalPath.startsWith(outputDirPath + File.separator)) {
                                throw new IOException("Illegal name: " + fileName);
                            }
                            if(fileName != null) {
                                File extractedFile = newFile;

                                if(!ze.isDirectory()) {
                                    // FileOutputStream needs the parent folder to exist, so a
                                    // directory entry has to come before the files inside it, or
                                    // FileNotFoundException ends the run with false.
                                    try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(extractedFile))) {
                                        int len;
                                        // ZipInputStream.read returns -1 at the end of the current
                                        // entry, so each file receives only its own bytes.
                                        while ((len = zis.read(buff)) != -1) {
                                            fos.write(buff, 0, len);
                                        }
                                    }
                                } else {
                                    newFile.mkdir();
                                }
                            }
                        }
                    } catch (FileNotFoundException fe) {
                        fe.printStackTrace();
                        ((UpdateDownloadCallback) callback).onDownloadResult(false);
                        return;
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        ((UpdateDownloadCallback) callback).onDownloadResult(false);
                        return;
                    }
                    String name = (String)params.get("name");
                    // The saved copy is deleted first so the rename puts a fresh folder in place,
                    // and the outcome of the whole step is the result of renameTo.
                    if(outputFileDir.exists()) {
                        File saveFileDir = new File(env.context.getDir("nasPreference", Context.MODE_PRIVATE).getAbsolutePath(), name);
                        PreferenceUpdateController.deleteRecursively(saveFileDir);
                        success = outputFileDir.renameTo(saveFileDir);
                    } else {
                        success = false;
                    }
                    if(!success) {
                        Log.e("NASPUDownloadTask", "cannot save preference xml file");
                        ((UpdateDownloadCallback) callback).onDownloadResult(false);
                        return;
                    }

                    ((UpdateDownloadCallback) callback).onDownloadResult(true);
                } else {
                    // Reached when a declared size differs from the body's content length; nothing
                    // is written to disk.
                    Log.e("NASPUDownloadTask", "file length not equal");
                    ((UpdateDownloadCallback) callback).onDownloadResult(false);
                    return;
                }
            } else {
                Log.e("NASPUDownloadTask", "download failed");
                // Non-2xx codes and a null body go through onFailure so they report false like a
                // network error.
                onFailure(call, new IOException("Failed"));
            }
        } finally {
            // Runs after every return and exception above, so the response is always closed.
            response.close();
        }
    }
}
