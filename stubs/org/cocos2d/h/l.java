// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCParticleSystem.
package org.cocos2d.h;

/**
 * A particle emitter. Nothing is drawn, so its settings are taken and not used; it keeps the
 * particle count (e()) and the particle life (h(), set with l(float)).
 */
public class l extends org.cocos2d.g.g {
    public float E;
    public int b_4;
    public org.cocos2d.l.e n_4 = new org.cocos2d.l.e();
    public float o;
    public float p;
    public float s;
    public float t;
    public org.cocos2d.l.l u = new org.cocos2d.l.l();
    public org.cocos2d.l.l v = new org.cocos2d.l.l();
    public org.cocos2d.l.l w = new org.cocos2d.l.l();
    public org.cocos2d.l.l x = new org.cocos2d.l.l();
    private final int total;
    private float life = 1;

    public l(int totalParticles) {
        // Nothing is scheduled here, so the system never steps or emits, whereas cocos2d's
        // CCParticleSystem schedules its update when it is created.
        total = totalParticles;
    }

    /** Particle count. */
    public float e() {
        return total;
    }

    /** Particle life in seconds. */
    public float h() {
        return life;
    }

    public void l(float seconds) {
        life = seconds;
    }

    public void A(float value) {
    }

    public void a(boolean on) {
    }

    public void a(org.cocos2d.l.l color) {
    }

    public void a(org.cocos2d.l.e point) {
    }

    public void a(org.cocos2d.opengl.f texture) {
    }

    public void b(boolean on) {
    }

    public void b(float value) {
    }

    public void b(int value) {
    }

    public void b(org.cocos2d.l.l color) {
    }

    public void b(org.cocos2d.l.e point) {
    }

    public void c(float value) {
    }

    public void c(int value) {
    }

    public void c(org.cocos2d.l.l color) {
    }

    public void d(float value) {
    }

    public void d(org.cocos2d.l.l color) {
    }

    public void e(float value) {
    }

    public void f(int value) {
    }

    public void g(int value) {
    }

    public void h(int value) {
    }

    public void i(int value) {
    }

    public void j(int value) {
    }

    public void k(int value) {
    }

    public void m(float value) {
    }

    public void n(float value) {
    }

    public void o(float value) {
    }

    public void p(float value) {
    }

    public void q(float value) {
    }

    public void r(float value) {
    }

    public void s(float value) {
    }

    public void z(float value) {
    }
}
