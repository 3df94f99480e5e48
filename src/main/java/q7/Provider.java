/*
 * Has one untyped get, so any lambda that returns a value or null fits.
 */
package q7;

/**
 * 값 공급자 — FftPump 의 세대/태스크와 SpectrumAnalyzer 의 clock 이 쓴다.
 * 호출부는 raw 로 받아 결과를 Number 로 캐스트하거나 버린다.
 */
public interface Provider {
    Object get();
}
