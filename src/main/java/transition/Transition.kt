/*
 * Declares an empty class; RuntimeJobsTest hands one in as a job argument.
 */
package transition

class Transition
