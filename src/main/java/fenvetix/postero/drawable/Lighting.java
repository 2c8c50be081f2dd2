/*
 * Keeps up to one directional light and four point lights, each paired with the ILightSource that
 * drives it, and uploads them to a shader program. Additions and removals go onto concurrent
 * queues and are applied by short-lived threads that take the write lock, so a change shows up
 * some time after the call returns. The draw path calls update to pull positions and attenuation
 * from the sources, then applyToProgrm to write every slot, filling empty slots with a dummy light
 * whose colors are all zero. The worker threads, resetAll, update and the apply methods all access
 * the light lists under one fair read-write lock.
 */
package fenvetix.postero.drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import fenvetix.postero.drawable.objdata.LightingVars;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.Vector3D;

public class Lighting {
	/**
	 * These slot counts set how many LightingVars are built and how many slots each apply call
	 * writes.
	 */
	private final int maxDirectionalLights = 1;
	private final int maxPointLights = 4;
	private final String shaderDirectionalLightVar = "u_directionalLight[x]";
	private final String shaderPointLightVar = "u_pointLight[x]";
	
	/**
	 * In fair mode the lock is granted roughly in the order threads start waiting, so queued add
	 * and remove threads tend to run in the order they were started.
	 */
	private ReentrantReadWriteLock lightsThreadLock = new ReentrantReadWriteLock(true);
	/**
	 * Hand-off queues between the calling thread and the workers. Each worker polls one entry,
	 * which need not be the entry its own call enqueued.
	 */
	private ConcurrentLinkedQueue<LightWithSource> addPointLightSources = new ConcurrentLinkedQueue<LightWithSource>();
	private ConcurrentLinkedQueue<LightWithSource> addDirectionalLightSources = new ConcurrentLinkedQueue<LightWithSource>();
	private ConcurrentLinkedQueue<ILightSource> removeLightSources = new ConcurrentLinkedQueue<ILightSource>();
	
	/**
	 * Pairs a light with its source, so removeLight can find the light by source and update can
	 * read position and attenuation from the source.
	 */
	private class LightWithSource
	{
		public Light light;
		public ILightSource lightsource;
	}	
	private List<LightWithSource> directionalLights = new ArrayList<LightWithSource>();
	private List<LightWithSource> pointLights = new ArrayList<LightWithSource>();
	
	private List<LightWithSource> dummyDirectionalLights = new ArrayList<LightWithSource>();
	private List<LightWithSource> dummyPointLights = new ArrayList<LightWithSource>();
		
	private List<LightingVars> directionalVars = new ArrayList<LightingVars>();
	private List<LightingVars> pointVars = new ArrayList<LightingVars>();
	
	/**
	 * Lights with zero colors that overwrite the uniforms of unoccupied slots, because a program
	 * keeps its uniform values until they are set again; without them, a removed light would keep
	 * shining.
	 */
	private Light dummyLightDirectional;
	private Light dummyLightPositional;
	
	public Lighting()
	{
		dummyLightDirectional = new Light(true, new Vector3D(0.0f, 0.0f, 0.0f), null, new float[]{0.0f, 0.0f, 0.0f, 0.0f}, new float[]{0.0f, 0.0f, 0.0f, 0.0f}, new float[]{0.0f, 0.0f, 0.0f, 0.0f}, 0.0f); 
		dummyLightPositional = new Light(false, null, new Vector3D(0.0f, 0.0f, 0.0f), new float[]{0.0f, 0.0f, 0.0f, 0.0f}, new float[]{0.0f, 0.0f, 0.0f, 0.0f}, new float[]{0.0f, 0.0f, 0.0f, 0.0f}, 0.0f);
		
		// Indices start at 1, so the first slot of each kind is built with index 1.
		for (int index=1; index<=maxDirectionalLights; ++index)
			directionalVars.add(new LightingVars(true, shaderDirectionalLightVar, index));
		
		for (int index=1; index<=maxPointLights; ++index)
			pointVars.add(new LightingVars(false, shaderPointLightVar, index));		
	}
	
	public void addPointLight(final ILightSource lightsource, Vector3D position, float[] Ka, float[] Kd, float[] Ks, float attenuationModifier)
	{
		// The limit counts only lights already moved into the list, not adds still waiting in the
		// queue. Past the limit the call returns and the light is dropped silently.
		if (pointLights.size() >= maxPointLights)
			return;
		
		final Light light = new Light(false, null, position, Ka, Kd, Ks, attenuationModifier);
		
		LightWithSource lightWithSource = new LightWithSource();
		lightWithSource.light = light;
		lightWithSource.lightsource = lightsource;
		addPointLightSources.add(lightWithSource);
		
		// The list is changed on a new thread, so the caller does not wait for the lock, for
		// example while a draw holds the read lock.
		Thread thread = new Thread(new Runnable() {		
			@Override
			public void run() {
				lightsThreadLock.writeLock().lock();				
				LightWithSource lightWithSource = addPointLightSources.poll();
				try	{					
					if (lightWithSource != null)
						pointLights.add(lightWithSource);
				} finally {
					lightsThreadLock.writeLock().unlock();
				}
			}			
		});
		thread.start();
	}
	
	public void addDirectionalLight(final ILightSource lightsource, Vector3D direction, float[] Ka, float[] Kd, float[] Ks, float attenuationModifier)
	{
		if (directionalLights.size() >= maxDirectionalLights)
			return;
		
		// The normalization is applied to the clone, so the caller's vector keeps the value it was
		// passed with.
		Vector3D dir = direction.clone();
		dir.normalize();
		// attenuationModifier is stored but never used by the directional branch of Light.
		final Light light = new Light(true, dir, null, Ka, Kd, Ks, attenuationModifier);
		
		LightWithSource lightWithSource = new LightWithSource();
		lightWithSource.light = light;
		lightWithSource.lightsource = lightsource;
		addDirectionalLightSources.add(lightWithSource);
		
		Thread thread = new Thread(new Runnable() {		
			@Override
			public void run() {
				lightsThreadLock.writeLock().lock();				
				try	{
					LightWithSource lightWithSource = addDirectionalLightSources.poll();
					if (lightWithSource != null)
						directionalLights.add(lightWithSource);
					updateDummies();
				} finally {
					lightsThreadLock.writeLock().unlock();
				}
			}			
		});
		thread.start();
	}
	
	/**
	 * Like the adds, the removal runs later on its own thread, and sources are matched with
	 * equals.
	 */
	public void removeLight(ILightSource lightsource)
	{	
		removeLightSources.add(lightsource);
		
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				lightsThreadLock.writeLock().lock();
				LightWithSource lightWithSource;
				ILightSource lightsource = removeLightSources.poll();
				try	{
					lightWithSource = null;
					for (int i=0, l=pointLights.size(); i<l; ++i)
					{
						LightWithSource ls = pointLights.get(i);
						if (ls.lightsource.equals(lightsource))
						{
							lightWithSource = ls;
							break;
						}
					}				
					
					// Point lights are searched first, so a source found there is never looked up
					// among the directional lights; only the first match in a list is removed.
					if (lightWithSource == null)
					{
						for (int i=0, l=directionalLights.size(); i<l; ++i)
						{
							LightWithSource ls = directionalLights.get(i);
							if (ls.lightsource.equals(lightsource))
							{
								lightWithSource = ls;
								break;
							}
						}				
						
						if (lightWithSource != null)
							directionalLights.remove(lightWithSource);
					} else
						pointLights.remove(lightWithSource);
					
					// If the source is in neither list, its add may still be waiting in a queue.
					// Cancelling it there means a remove issued before its add was applied still
					// takes effect.
					if (lightWithSource == null)
						removePendingAdd(lightsource);
					
					updateDummies();
				} finally {
					lightsThreadLock.writeLock().unlock();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Removes only point lights; directional lights stay. The write lock is held while the removal
	 * threads start, so each waits until the loop ends and then removes at most one light; the
	 * list can still hold lights when resetAll returns.
	 */
	public void resetAll()
	{
		lightsThreadLock.writeLock().lock();
		try	{
			for (LightWithSource lightWithSource : pointLights)
			{
				this.removeLight(lightWithSource.lightsource);
			}
		} finally {
			lightsThreadLock.writeLock().unlock();
		}
	}
	
	/**
	 * Copies each point light's current source position and attenuation into its Light under the
	 * read lock. An attenuation below 0.05 is raised to 0.05 (0.0 becomes 0.05), so the value sent
	 * on stays positive.
	 */
	public void update()
	{
		lightsThreadLock.readLock().lock();
		try	{
			for (int i=0, l=pointLights.size(); i<l; ++i)
			{
				LightWithSource lightSource = pointLights.get(i);
				
				float dI = lightSource.lightsource.getLightAttenuation();
				if (dI < 0.05f) dI = 0.05f;
				
				lightSource.light.update(lightSource.lightsource.getLightPosition(), dI);
			}
		} finally {
			lightsThreadLock.readLock().unlock();
		}
	}
	
	public void applyToProgramDirectionalOnly(int programId)
	{
		lightsThreadLock.readLock().lock();
		try	{
			// Each slot gets the light at the same list position or else the dummy; with no
			// directional light, slot 1 gets the dummy.
			for (int index=1; index<=maxDirectionalLights; ++index)
				if (directionalLights.size() >= index)
				{
					int i = index-1;
					directionalLights.get(i).light.applyToProgrm(programId, directionalVars.get(i));
				}
				else					
					dummyLightDirectional.applyToProgrm(programId, directionalVars.get(index-1));
		} finally {
			lightsThreadLock.readLock().unlock();
		}
	}
	
	public void applyToProgrm(int programId)
	{
		lightsThreadLock.readLock().lock();
		try	{
			for (int index=1; index<=maxDirectionalLights; ++index)
				if (directionalLights.size() >= index)
				{
					int i = index-1;
					directionalLights.get(i).light.applyToProgrm(programId, directionalVars.get(i));
				}
				else					
					dummyLightDirectional.applyToProgrm(programId, directionalVars.get(index-1));
			
			// With two point lights, slots 1 and 2 take them and slots 3 and 4 take the dummy
			// positional light, whose attenuation is 0.
			for (int index=1; index<=maxPointLights; ++index)
				if (pointLights.size() >= index)
				{
					int i = index-1;
					pointLights.get(i).light.applyToProgrm(programId, pointVars.get(i));
				}
				else
					dummyLightPositional.applyToProgrm(programId, pointVars.get(index-1));
		} finally {
			lightsThreadLock.readLock().unlock();
		}
	}
	
	private void updateDummies()
	{		
	}
	
	/**
	 * Removes only the first queued add whose source matches, checking point adds before
	 * directional adds. If remove returns false, a worker polled that entry first, and the search
	 * goes on.
	 */
	private void removePendingAdd(ILightSource lightsource)
	{
		for (LightWithSource ls : addPointLightSources)
			if (ls.lightsource.equals(lightsource) && addPointLightSources.remove(ls))
				return;
		for (LightWithSource ls : addDirectionalLightSources)
			if (ls.lightsource.equals(lightsource) && addDirectionalLightSources.remove(ls))
				return;
	}
}
