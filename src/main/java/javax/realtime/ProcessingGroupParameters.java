package javax.realtime;

/**
 * Processing groups are the host VM's to enforce; none is kept here.
 */
public class ProcessingGroupParameters {
}
