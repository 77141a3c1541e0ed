// Stand-in for the transport runtime's upload job service: with no events to upload, it finishes each job at once.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService
import firestore.tasks.DispatchTask

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        DispatchTask(6, this, params).run()
        return true
    }

    override fun onStopJob(params: JobParameters) = false
}
