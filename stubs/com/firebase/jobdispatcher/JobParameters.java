// Stand-in for firebase-jobdispatcher's JobParameters, a library that no registry here serves.
// The app reads none of a job's parameters.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
