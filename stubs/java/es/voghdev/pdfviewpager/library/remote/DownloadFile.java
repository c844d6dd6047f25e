// Stand-in for es.voghdev.pdfviewpager.library.remote.DownloadFile (not served here): only the
// listener through which RemotePDFViewPager reports its download.
package es.voghdev.pdfviewpager.library.remote;

public interface DownloadFile {
    interface Listener {
        void onSuccess(String url, String destinationPath);

        void onFailure(Exception e);

        void onProgressUpdate(int progress, int total);
    }
}
