/*
 * A unit of work that TaskPool runs on a worker thread and can cancel.
 */
package prirotor.maploader.tasks;

public interface Operation {
  
  public abstract void execute() throws Exception;

  public abstract void cancel();
  
}
