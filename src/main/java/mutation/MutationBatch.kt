/*
 * Groups mutations under one batch id, by which pending writes are awaited.
 */
package mutation

class MutationBatch(val batchId: Int, val mutations: List<Mutation>)
