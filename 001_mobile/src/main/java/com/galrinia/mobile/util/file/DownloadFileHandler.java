/*
 * Streams a file to the browser as an attachment during a JSF request: it sets the servlet
 * response headers, copies the file bytes into the response, then marks the JSF response complete.
 * Any failure is shown to the user through FacesUtils.addErrorDialog and logged at SEVERE, and the
 * input stream is closed in finally whether or not the copy succeeded.
 */
package com.galrinia.mobile.util.file;

import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

public class DownloadFileHandler {

    public static void downloadFile(String filename, File file, String mimeType, FacesContext facesContext) {

        // Declared outside the try so the finally block can close it on every path.
        FileInputStream in = null;

        try {
            ExternalContext externalContext = facesContext.getExternalContext();

            System.out.println("Aqui para baixar o " + filename);

            HttpServletResponse response =
                    (HttpServletResponse)
                            externalContext.getResponse();

            // Set-up response information.
            response.setHeader("Content-Disposition",
                    "attachment;filename=\"" + filename + "\"");
            response.setContentLength((int) file.length());
            response.setContentType(mimeType);
 
                in = new FileInputStream(file);
                OutputStream out = response.getOutputStream();

                // The buffer is sized to the whole file, so the loop normally finishes after a
                // single read.
                byte[] buf = new byte[(int)file.length()];
                int count;

                while ((count = in.read(buf)) > 0) {
                    out.write(buf, 0, count);
                }

                // Tells JSF to skip rendering the page, so no view markup is appended after the
                // file bytes.
                facesContext.responseComplete();

            
        } catch (FileNotFoundException ex) {
            FacesUtils.addErrorDialog(ex.getMessage());
            Logger.getLogger(DownloadFileHandler.class.getName()).
                    log(Level.SEVERE, null, ex);
        } catch (IOException io) {
            FacesUtils.addErrorDialog(io.getMessage());
            Logger.getLogger(DownloadFileHandler.class.getName()).
                    log(Level.SEVERE, null, io);
        } catch (Exception exc) {
            FacesUtils.addErrorDialog(exc.getMessage());
            Logger.getLogger(DownloadFileHandler.class.getName()).
                    log(Level.SEVERE, null, exc);
        } finally{
            try {
                if (in != null) {
                    in.close();
                }              
            } catch (IOException ex) {
                FacesUtils.addErrorDialog(ex.getMessage());
            }

        }

    }
}
