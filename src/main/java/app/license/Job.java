package app.license;

/**
 * A unit of work for a Worker. result is 0 while all goes well, else the code of what went wrong:
 * 100 error, 101 a file without a path, 102 expired, 103 cancelled, 104 no network or authentication.
 */
abstract class Job {
    enum Status { IN_PROGRESS, COMPLETED, CANCELLED }

    int result;

    abstract int type();
}
