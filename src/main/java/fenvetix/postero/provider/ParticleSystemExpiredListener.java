package fenvetix.postero.provider;

public class ParticleSystemExpiredListener {
	//call onExpired to handle particle system expiry
	public void onExpired(IProjectileParticleSystem projectileParticleSystem){
	}
}
