/*
 * Keeps an in-memory queue of issues whose page images are to be downloaded, records a download
 * status on each issue through the repository, and starts ImagePagesDownloader tasks on a
 * five-thread pool. The constructor reloads the issues the repository lists as in download and
 * resumes them. New requests enter through addIssueforDownload, getIssueToDownload hands out the
 * head of the queue, and finishDownload removes a finished issue and starts another task while
 * entries remain. The inDownload flag together with lastTaskDownload keeps a second task from
 * starting while one is recorded.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Classe responsável pelo controle do download de imagens para revistas
 *
 */
public class DownloaderController {

	private ArrayList<InDownload> inDownloads = new ArrayList<InDownload>();
	private AtomicInteger mDownloadsNumbers = new AtomicInteger(3);
	/**
	 * Decremented in finishDownload but never taken below zero there.
	 */
	private AtomicInteger mDownloadsNumbersNow = new AtomicInteger(0);
	public boolean inDownload = false;
	private Repository datasource;
    private final MavenFlipApp App;
	public String TagDownload = "DOWNLOAD";
    public ExecutorService threadPoolExecutor;
	
	public DownloaderController(Context ctx){
		// The context must be the MavenFlipApp object itself, since it is cast directly; any other
		// context throws ClassCastException on the next line.
		this.context = ctx;
        App = (MavenFlipApp)context;
		datasource = ((MavenFlipApp)context).getDatasourcereadonly();
        ArrayList<Issue> issuesTemp = datasource.getAllIssueInDownloads();
        for (Issue issue : issuesTemp) {
            insertIssueToDownload(issue);
        }
        // The pool must exist before executeDownloadList runs on the following line, so this
        // creation has to stay between the reload loop and that call.
        threadPoolExecutor = Executors.newFixedThreadPool(5);
        if (!issuesTemp.isEmpty()) // nothing to resume: no task, and no offline notice
            executeDownloadList();

	}
	
	private Context context;

	
	/**
	 * Insere uma edição na lista de revistas.
	 * @param i
	 */
	public void insertIssueToDownload(Issue i){
		// New entries start at 0, the waiting state noted on InDownload.
		InDownload indownload = new InDownload();
		indownload.issue = i;
		indownload.downloadStatus = 0;
        Log.d(TagDownload, "INSERINDO REVISTA PARA DOWNLOAD: " + i.getTitulo());
        synchronized (inDownloads) {
            inDownloads.add(indownload);
        }

		i.setDownloadStatus(10);
		this.datasource.updateIssueDownload(i);
	}
	

	/**
	 * Retorna a primeira revista da lista e a marca como em download
	 * @return
	 */
	public Issue getIssueToDownload(){
        synchronized (inDownloads) {
            if (inDownloads.isEmpty()) {
                return null;
            } else {
                // The head entry is only flagged as downloading, not removed, so repeated calls
                // return the same issue until removeFromDownloadIssue drops it.
                Issue issue = inDownloads.get(0).issue;
                inDownloads.get(0).downloadStatus = 1;
                return issue;
            }
        }
	}

    private ImagePagesDownloader lastTaskDownload;
	
	/**
	 * Realiza o download em segundo plano.
	 */
	public void executeDownloadList(){
		
		// While a task is recorded as running, a call here only logs and starts nothing.
		if (inDownload && lastTaskDownload!=null){
			Log.d("DOWNLOAD", "Iniciando");
		}else{

            // When offline the queue is left intact and the flag cleared, so a later call such as
            // restartDownload can start it again.
            if (App.isOnline()) {
                this.inDownload = true;
                lastTaskDownload = new ImagePagesDownloader(context, this);
                lastTaskDownload.executeOnExecutor(threadPoolExecutor);
            } else {
                this.inDownload = false;
                Toast.makeText(context, "Sem conexão com a internet, tente mais tarde.", Toast.LENGTH_LONG).show();
            }
		}
	}
	
	
	/**
	 * Finaliza o download atual e retorna para a memória seu valor nulo
	 */
	public void finishDownload(Issue i){
		if (i!=null)
			this.removeFromDownloadIssue(i.getDbId());
		inDownload = false;
		lastTaskDownload = null;

		// The next task starts only while entries remain; with an empty queue the controller stays
		// idle.
		if (inDownloads.size() > 0)
            executeDownloadList();
        Log.d(TagDownload, "tjrs FINISH DOWNLOAD " + mDownloadsNumbersNow.intValue());

        if (mDownloadsNumbersNow.intValue() > 0)
            mDownloadsNumbersNow.decrementAndGet();
    }
	
	private class InDownload{
		public Issue issue;
		public int downloadStatus; //0 Aguardando, 1 Baixando
		public int Position,
		Max;
	}
	
	private void removeFromDownloadIssue(int id_issue){
        synchronized (inDownloads) {
            int positionToRemove = -1;
            for (int i = 0; i < inDownloads.size(); i++) {
                // Entries are matched by database id and only the first match is removed; an
                // unknown id changes nothing.
                if (inDownloads.get(i).issue.getDbId() == id_issue) {
                    positionToRemove = i;
                    break;
                }
            }
            if (positionToRemove > -1) {
                inDownloads.remove(positionToRemove);
            }
        }
	}

    public boolean inDownloadIssue(Issue i){
        synchronized (inDownloads) {
            for (InDownload entry : inDownloads) {
                if (entry.issue.getDbId() == i.getDbId()) {
                    return true;
                }
            }
            return false;
        }
	}
	
	public void addIssueforDownload(int id_issue){
        Log.d(TagDownload, "tjrs INICIANDO DOWNLOAD DE  : " + id_issue);
		Issue issue = this.datasource.getIssue(id_issue);
        // A duplicate request is not queued twice, but the start below is still attempted.
        if (!inDownloadIssue(issue))
		    insertIssueToDownload(issue);

		if (!inDownload){
			executeDownloadList();
		}
	}
	
	public void restartDownload(){
		executeDownloadList();
	}
	
	public void cancelDownloadIssue(int dbId){
		try{
			removeFromDownloadIssue(dbId);
			if (lastTaskDownload!=null){
                // Only the running task is cancelled, and only when its id_notification equals the
                // given id; otherwise the issue is just dropped from the queue.
                if (lastTaskDownload.id_notification==dbId)
                lastTaskDownload.cancel(true);
            }
		}
		catch(Exception ex){ex.printStackTrace();}

        if (inDownloads.size() > 0){
            executeDownloadList();
        }
	}

}
